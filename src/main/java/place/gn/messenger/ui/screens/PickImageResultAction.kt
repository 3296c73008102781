/*
 * Turns a picked-image result into a call to onPickImageResult by implementing Function1<Uri?,
 * Unit>, so the object can serve directly as a callback that takes a nullable Uri. Each call adds
 * the Uri to the captured screen state and forwards both. A null Uri is not filtered here, so its
 * handling rests entirely with onPickImageResult.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.media.MediaCache

/**
 * Holds the same fields, in the same order, as PickFileResultAction; only the target function
 * differs.
 */
internal class PickImageResultAction(
    val scope: CoroutineScope,
    val context: Context,
    val uploadingState: MutableState<Boolean>,
    val api: Api,
    val token: String,
    val chat: ChatDto,
    val cache: MediaCache,
    val json: Json,
    val messages: SnapshotStateList<MessageDto>,
    val pendingMap: SnapshotStateMap<String, PendingSend>,
    val failedMap: SnapshotStateMap<String, String>,
    val draftState: MutableState<String>,
    val replyState: MutableState<MessageDto?>,
    val selectedState: MutableState<MessageDto?>,
    val mediaState: MutableState<MessageDto?>,
    val menuState: MutableState<MessageDto?>,
    val sheetState: MutableState<MessageDto?>,
    val onDone: () -> Unit
) : Function1<Uri?, Unit> {
  /**
   * The five MutableState<MessageDto?> arguments are interchangeable to the compiler, so their
   * order must be kept by hand.
   */
  override fun invoke(uri: Uri?): Unit = onPickImageResult(scope, context, uploadingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, selectedState, mediaState, menuState, sheetState, onDone, uri)
}
