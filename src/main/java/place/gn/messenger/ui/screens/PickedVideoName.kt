/*
 * Looks up a picked video's display name through ImageUtils; may return null.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.media.ImageUtils

internal suspend fun pickedVideoName(context: android.content.Context, uri: android.net.Uri): String? =
    ImageUtils.displayName(context, uri)
