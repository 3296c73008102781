/*
 * On dispose, takes the recorder out of state, marks recording stopped, releases the recorder
 * while ignoring any release error, and deletes any recording file.
 */
package place.gn.messenger.ui.screens

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

class RecorderDisposer(
    private val scope: DisposableEffectScope,
    private val recorderState: MutableState<MediaRecorder?>,
    private val recordingState: MutableState<Boolean>,
    private val recordFileState: MutableState<File?>
) : DisposableEffectResult {
    override fun dispose() {
        val rec = recorderState.value
        // Cleared before release, so nothing reading the state can reach a recorder that is being
        // released.
        recorderState.value = null
        recordingState.value = false
        runCatching { rec?.release() }
        recordFileState.value?.delete()
    }
}
