/*
 * Suspends while ImageUtils.avatarJpeg reads the given image Uri through the context.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

internal suspend fun profileAvatarBytes(context: Context, uri: Uri) = ImageUtils.avatarJpeg(context, uri)
