/*
 * Shows a voice attachment as one button, and each tap launches toggleVoice in the composition's
 * coroutine scope. The player, playing and busy states are remembered here and shared with
 * toggleVoice, VoiceActionIcon and VoiceDisposable. When the attachment leaves composition,
 * VoiceDisposable releases the player.
 */
package place.gn.messenger.ui.screens

import android.media.MediaPlayer
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

internal class VoiceDisposable(
    private val scope: DisposableEffectScope,
    private val player: MutableState<MediaPlayer?>,
    private val playing: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps a failing release from skipping the resets below. Nulling player makes
        // a later toggle build a new MediaPlayer instead of reusing a released one.
        runCatching { player.value?.release() }
        player.value = null
        playing.value = false
    }
}

/**
 * Голосовое вложение: кнопка-плеер поверх MediaPlayer, файл берётся из MediaCache.
 */
@Composable
fun VoiceAttachment(
    cache: MediaCache,
    api: Api,
    token: String,
    attachment: AttachmentDto,
    onError: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once on entering composition and disposed only on
    // leaving it.
    DisposableEffect(Unit) {
        VoiceDisposable(this, player, playing)
    }
    IconButton(onClick = {
        scope.launch { toggleVoice(cache, api, token, attachment, onError, busy, playing, player,) }
    }) {
        VoiceActionIcon(busy, playing)
    }
}
