package place.gn.messenger.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

// Переключает воспроизведение голосового: при игре ставит на паузу, иначе берёт файл из
// MediaCache, при необходимости создаёт MediaPlayer в Dispatchers.IO и запускает его.
internal suspend fun toggleVoice(
    cache: MediaCache,
    api: Api,
    token: String,
    attachment: AttachmentDto,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>
) {
    // Set before any work and cleared in finally, so the spinner also clears after the early
    // return on pause. A tap while a toggle is still running does nothing.
    if (busy.value) return
    busy.value = true
    try {
        try {
            if (playing.value) {
                player.value?.pause()
                playing.value = false
                return
            }
            val file = cache.get(api, token, attachment)
            // The player is built once and reused, so pausing and resuming keeps the position.
            // prepare() blocks, so it runs on IO. A player that fails or is cancelled there is
            // released.
            val mp = player.value ?: MediaPlayer().also { built ->
                try {
                    withContext(Dispatchers.IO) {
                        built.setDataSource(file.absolutePath)
                        built.prepare()
                    }
                } catch (e: Exception) {
                    built.release(); throw e
                }
            }.also {
                // Resets playing at the end, so the next tap starts playback instead of pausing.
                it.setOnCompletionListener { playing.value = false }
                player.value = it
            }
            // Дослушал до конца - играть заново с начала.
            if (mp.currentPosition >= mp.duration - 150) {
                // With a 150 ms margin, a 5000 ms clip stopped at 4900 ms starts over from 0.
                mp.seekTo(0)
            }
            mp.start()
            playing.value = true
        } catch (e: CancellationException) {
            // The attachment left composition; there is no one to tell.
            throw e
        } catch (e: Exception) {
            onError("Не удалось воспроизвести голосовое.")
        }
    } finally {
        busy.value = false
    }
}
