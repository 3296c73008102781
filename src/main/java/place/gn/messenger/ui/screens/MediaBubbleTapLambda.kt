/*
 * Packs the arguments of mediaBubbleTap into an object usable as a plain () -> Unit tap handler.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

class MediaBubbleTapLambda(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val cache: MediaCache,
    private val api: Api,
    private val token: String,
    private val attachment: AttachmentDto,
    private val attachmentProgress: MutableState<Float?>,
    private val context: Context,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured scope, state and context, so repeated taps share busy
        // and progress state.
        mediaBubbleTap(scope, busy, cache, api, token, attachment, attachmentProgress, context, onError)
    }
}
