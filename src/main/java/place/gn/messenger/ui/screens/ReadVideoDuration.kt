/*
 * Returns the Int that ImageUtils.videoDuration gives for the Uri, with no conversion.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readVideoDuration(context: Context, uri: Uri): Int = ImageUtils.videoDuration(context, uri)
