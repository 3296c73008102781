/*
 * Returns ImageUtils.readBytes for the Uri, the same call that readFileBytes makes.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.media.ImageUtils

fun readMediaBytes(context: Context, uri: Uri): ByteArray = ImageUtils.readBytes(context, uri)
