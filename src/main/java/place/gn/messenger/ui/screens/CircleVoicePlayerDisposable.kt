/*
 * Releases the shared circle-note player on disposal and resets playback state.
 */
package place.gn.messenger.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class CircleVoicePlayerDisposable(
    private val scope: DisposableEffectScope,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val voicePlaying: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            voicePlayer.value?.release()
        }
        // Cleared even if release threw, so CircleVoicePlayback later prepares a new player rather
        // than reusing this one.
        voicePlayer.value = null
        voicePlaying.value = false
    }
}
