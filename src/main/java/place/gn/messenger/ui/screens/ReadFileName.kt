/*
 * Returns ImageUtils.displayName for the Uri, the same call that readMediaName makes.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readFileName(context: Context, uri: Uri): String = ImageUtils.displayName(context, uri)
