/*
 * Gets thumbnail bytes for a picked video from ImageUtils.videoThumbnailJpeg; a null result passes
 * through.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.media.ImageUtils

internal suspend fun pickedVideoThumbnail(context: android.content.Context, uri: android.net.Uri): ByteArray? =
    ImageUtils.videoThumbnailJpeg(context, uri)
