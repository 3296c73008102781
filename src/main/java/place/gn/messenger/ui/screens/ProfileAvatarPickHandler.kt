/*
 * Adapts the image picker's result callback, whose Uri may be null, into one call to pickAvatar
 * that carries the profile screen's shared state and callbacks. The uploading, error and
 * avatarState holders are passed by reference, so pickAvatar reaches the same state the screen
 * reads.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import place.gn.messenger.data.Api

/** Handles the image picked for the avatar. */
private class ProfileAvatarPickHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val uploading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val api: Api,
    private val token: String,
    private val onAvatarChanged: (String?) -> Unit,
    private val onSessionLost: () -> Unit,
    private val context: Context,
    private val avatarState: androidx.compose.runtime.MutableState<String?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = pickAvatar(
        scope, uploading, error, api, token, onAvatarChanged, onSessionLost, context, avatarState, uri,
    )
}
