/*
 * Returns ImageUtils.readBytes for the Uri, the same call that readMediaBytes makes.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readFileBytes(context: Context, uri: Uri): ByteArray = ImageUtils.readBytes(context, uri)
