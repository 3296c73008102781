/*
 * Wraps mediaBubbleLaunch as a no-argument click callback that carries its coroutine scope, cache,
 * credentials and shared playback state.
 */
package place.gn.messenger.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

class MediaBubbleLaunchLambda(
    private val scope: CoroutineScope,
    private val cache: MediaCache,
    private val api: Api,
    private val token: String,
    private val attachment: AttachmentDto,
    private val onError: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val voicePlaying: MutableState<Boolean>,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val progress: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Forwards every captured value unchanged, in the same order, so this object can be
        // created once and passed where a () -> Unit is expected.
        mediaBubbleLaunch(scope, cache, api, token, attachment, onError, busy, voicePlaying, voicePlayer, progress)
    }
}
