/*
 * Bundles the chat screen's loading flags, paging state, message collections and selection holders
 * into a no-argument callable, a Function0<Unit>, usable wherever a () -> Unit is expected. Each
 * call forwards every field to loadChat. The holders are passed as references, so loadChat works
 * on the screen's live state rather than on values copied at construction.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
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
 * Only the plain values, such as token and chat, are fixed at construction, so a different chat or
 * token needs a new instance.
 */
internal class LoadChatAction(
    val scope: CoroutineScope,
    val loadingState: MutableState<Boolean>,
    val errorState: MutableState<String?>,
    val requestIdState: MutableLongState,
    val hasMoreState: MutableState<Boolean>,
    val pageState: MutableIntState,
    val pageCountState: MutableState<Int>,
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
) : Function0<Unit> {
  /**
   * Arguments reach loadChat by position. Five neighbours share the type
   * MutableState<MessageDto?>, so swapping two would still compile but would wire up the wrong
   * state.
   */
  override fun invoke(): Unit = loadChat(scope, loadingState, errorState, requestIdState, hasMoreState, pageState, pageCountState, api, token, chat, cache, json, messages, pendingMap, failedMap, draftState, replyState, selectedState, mediaState, menuState, sheetState, onDone)
}
