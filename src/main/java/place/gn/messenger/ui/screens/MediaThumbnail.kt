/*
 * Passes the given bytes to ImageUtils.thumbnailJpeg and returns its nullable result unchanged.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.media.ImageUtils

fun mediaThumbnail(bytes: ByteArray): ByteArray? = ImageUtils.thumbnailJpeg(bytes)
