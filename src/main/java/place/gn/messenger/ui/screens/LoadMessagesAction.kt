/*
 * Wraps message loading as a suspend extension on CoroutineScope. It passes every argument, in the
 * same order, straight to loadMessages and returns whatever that call returns.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.crypto.LocalIdentity
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageDto

/**
 * The state holders are passed as references, so any writes loadMessages makes to them reach the
 * Compose UI that reads them.
 */
internal suspend fun CoroutineScope.loadMessagesAction(
    api: Api,
    token: String,
    chat: ChatDto,
    messages: SnapshotStateList<MessageDto>,
    decrypted: SnapshotStateMap<String, String>,
    attachments: SnapshotStateMap<String, AttachmentDto>,
    identity: MutableState<LocalIdentity?>,
    error: MutableState<String?>,
    onSessionLost: () -> Unit,
    loading: MutableState<Boolean>,
) = loadMessages(
            api, token, chat, messages, decrypted, attachments, identity,
            error, onSessionLost,
            loading,
        )
