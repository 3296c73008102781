package place.gn.messenger.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

// Pauses a playing circle note, or downloads, prepares and starts it.
internal class CircleVoicePlayback(
    private val cache: MediaCache,
    private val api: Api,
    private val token: String,
    private val attachment: AttachmentDto,
    private val onError: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val voicePlaying: MutableState<Boolean>,
    private val voicePlayer: MutableState<MediaPlayer?>,
    private val progress: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            if (voicePlaying.value) {
                voicePlayer.value?.pause()
                voicePlaying.value = false
            } else {
                val file = cache.get(api, token, attachment)
                // prepare() blocks, so a new player is prepared on Dispatchers.IO, and released if
                // that fails or is cancelled; an existing player is reused as-is.
                val activePlayer = voicePlayer.value ?: MediaPlayer().also { player ->
                    try {
                        withContext(Dispatchers.IO) {
                            player.setDataSource(file.absolutePath)
                            player.prepare()
                        }
                    } catch (e: Exception) {
                        player.release(); throw e
                    }
                }.also { player ->
                    player.setOnCompletionListener {
                        voicePlaying.value = false
                        progress.intValue = 100
                    }
                    voicePlayer.value = player
                }
                // Restart from the beginning when playback has reached the end.
                if (activePlayer.currentPosition >= activePlayer.duration - 150) {
                    activePlayer.seekTo(0)
                    progress.intValue = 0
                }
                activePlayer.start()
                voicePlaying.value = true
            }
        } catch (e: CancellationException) {
            // The circle left composition; there is no one to tell.
            throw e
        } catch (e: Exception) {
            // Download, prepare and start failures all produce this one message.
            onError("Не удалось воспроизвести кружок.")
        } finally {
            // Cleared after pause, start or failure alike.
            busy.value = false
        }
    }
}
