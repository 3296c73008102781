/*
 * Looks up a picked video's size through ImageUtils; may return null.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.media.ImageUtils

internal suspend fun pickedVideoSize(context: android.content.Context, uri: android.net.Uri): Long? =
    ImageUtils.size(context, uri)
