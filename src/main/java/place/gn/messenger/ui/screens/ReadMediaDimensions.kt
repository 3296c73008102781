/*
 * Returns the Int pair that ImageUtils.dimensions gives for the Uri, unchanged.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readMediaDimensions(context: Context, uri: Uri): Pair<Int, Int> = ImageUtils.dimensions(context, uri)
