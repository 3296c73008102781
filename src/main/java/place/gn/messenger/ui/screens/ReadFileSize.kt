/*
 * Returns ImageUtils.size for the Uri as a Long, like readMediaSize.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readFileSize(context: Context, uri: Uri): Long = ImageUtils.size(context, uri)
