/*
 * Runs a press-and-hold gesture on a pointer input. Each press sets pressActive, then either
 * starts recording when microphone permission is already held or requests that permission. When
 * the press ends, any recording in progress is stopped, and it is sent only if the finger was
 * lifted rather than the press being cancelled. All shared state lives in the Compose state
 * holders passed in, so the caller's UI reacts to each change.
 */
package place.gn.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.media.MediaRecorder

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import kotlin.coroutines.coroutineContext

import kotlinx.serialization.json.Json

import place.gn.messenger.crypto.LocalIdentity
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.media.MediaCache

/**
 * Detects a press-and-hold gesture to record audio (press to start, release to stop and send).
 */
internal suspend fun PointerInputScope.detectPressToRecord(
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pressActive: MutableState<Boolean>,
    context: Context,
    recording: MutableState<Boolean>,
    sendingMedia: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recordFile: MutableState<File?>,
    recordStartedAt: MutableLongState,
    recordSeconds: MutableIntState,
    error: MutableState<String?>,
    scope: CoroutineScope,
    api: Api,
    token: String,
    chat: ChatDto,
    mediaCache: MediaCache,
    json: Json,
    messages: SnapshotStateList<MessageDto>,
    attachments: SnapshotStateMap<String, AttachmentDto>,
    decrypted: SnapshotStateMap<String, String>,
    sending: MutableState<Boolean>,
    uploadProgress: MutableState<Float?>,
    draft: MutableState<String>,
    replyingTo: MutableState<MessageDto?>,
    identity: MutableState<LocalIdentity?>,
    onSessionLost: () -> Unit
) {
    // onPress runs once per press in its own coroutine and suspends until the press ends, so the
    // code after the await handles both release and cancellation.
    detectTapGestures(onPress = {
        pressActive.value = true
        if (microphoneGranted(context)) {
            // Recording starts only when permission is already granted; recording.value later
            // decides whether stopRecording runs at all.
            startRecording(
                context, recording, sendingMedia, recorder, recordFile, recordStartedAt,
                recordSeconds, error
            )
        } else {
            // Without permission only the request is launched, and nothing in this press calls
            // startRecording, so a later press is needed to record.
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        val cancelled = try {
            // False when the press is cancelled, e.g. the finger slides off the button.
            !tryAwaitRelease()
        } catch (e: CancellationException) {
            // If the gesture coroutine itself has been cancelled, the exception is rethrown so
            // cancellation propagates instead of being swallowed.
            if (!coroutineContext.isActive) {
                throw e
            }
            // Otherwise the exception belongs to the press, not the scope, and is treated as a
            // cancelled press, so the recording is not sent.
            true
        }
        pressActive.value = false
        if (recording.value) {
            // pressActive is cleared before stopping; send is true only for a normal release, e.g.
            // finger lifted gives send = true, finger slid off gives send = false.
            stopRecording(
                scope, recorder, recordFile, recordStartedAt, recording, recordSeconds,
                error, api, token, chat, mediaCache,
                json, messages, attachments,
                decrypted, sending, sendingMedia, uploadProgress,
                draft, replyingTo, identity, onSessionLost,
                send = !cancelled,
                updateState = true
            )
        }
    })
}
