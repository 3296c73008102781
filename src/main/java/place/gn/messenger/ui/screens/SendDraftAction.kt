/*
 * Forwards a Boolean result to onConfirmResult by implementing Function1<Boolean, Unit>. The call
 * also carries the captured upload flag, sending flag, message collections and selection holders.
 * Both true and false are passed through unchanged, so onConfirmResult alone decides what each
 * value means.
 */
package place.gn.messenger.ui.screens

import android.content.Context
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
 * Unlike the pick actions, this class holds both uploadingState and sendingState, and it lists
 * uploadingState ahead of scope.
 */
internal class SendDraftAction(
    val uploadingState: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val sendingState: MutableState<Boolean>,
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
) : Function1<Boolean, Unit> {
  /**
   * The call passes uploadingState first and result last, following onConfirmResult's parameters
   * by position. Reordering fields of the same type, such as the five MutableState<MessageDto?>
   * holders, would still compile but would hand the wrong state over.
   */
  override fun invoke(result: Boolean): Unit = onConfirmResult(uploadingState, scope, context, sendingState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, selectedState, mediaState, menuState, sheetState, onDone, result)
}
