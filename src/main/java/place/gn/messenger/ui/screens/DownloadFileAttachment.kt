/*
 * Downloads a file attachment via MediaCache while feeding its progress into shared state, then
 * opens the result with openFileAttachment.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.media.MediaCache

// Downloads a file attachment with progress reporting and opens it.
internal class DownloadFileAttachment(
    private val busy: MutableState<Boolean>,
    private val cache: MediaCache,
    private val api: Api,
    private val token: String,
    private val attachment: AttachmentDto,
    private val attachmentProgress: MutableState<Float?>,
    private val context: Context,
    private val onError: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        val result = runCatching {
            // Each progress value from the cache is written straight into attachmentProgress for
            // the UI to show.
            cache.get(api, token, attachment) { attachmentProgress.value = it }
        }
        result.onSuccess { file ->
            openFileAttachment(context, attachment, onError, file)
        }
        if (result.exceptionOrNull() != null) {
            onError("Не удалось скачать файл.")
        }
        // Reached after success or a download failure, clearing progress and busy so the bubble
        // leaves its loading state.
        attachmentProgress.value = null
        busy.value = false
    }
}
