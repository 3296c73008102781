/*
 * Applies live socket events to one open chat's shared Compose state. Each emitted WsEvent is
 * matched by type and checked against this chat's id, the peer or the current user before any
 * write. New messages are appended once and passed on for decryption. Typing bumps a counter
 * beside the name. Presence and read receipts apply only in direct chats. Removal of the current
 * user calls onLeft.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import place.gn.messenger.crypto.LocalIdentity
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.data.UserDto
import place.gn.messenger.data.WsEvent
import place.gn.messenger.ui.attachmentCaption

class ChatEventCollector(
    private val chat: ChatDto,
    private val messages: SnapshotStateList<MessageDto>,
    private val me: UserDto?,
    private val scope: CoroutineScope,
    private val onLeft: () -> Unit,
    private val attachments: SnapshotStateMap<String, AttachmentDto>,
    private val decrypted: SnapshotStateMap<String, String>,
    private val identity: MutableState<LocalIdentity?>,
    private val typingName: MutableState<String?>,
    private val typingTick: MutableIntState,
    private val peerOnline: MutableState<Boolean?>,
    private val peerLastSeenAt: MutableState<String?>,
    private val chatTitle: MutableState<String?>,
    private val memberCount: MutableState<Int>
) : FlowCollector<WsEvent> {
    override suspend fun emit(event: WsEvent) {
        when (event) {
            is WsEvent.Message -> {
                val msg = event.message
                // Dedupes by id, so a message that is already loaded or is delivered twice is not
                // appended again.
                if (msg.chatId == chat.id && messages.none { it.id == msg.id }) {
                    messages.add(msg)
                    msg.attachment?.let { a ->
                        attachments[msg.id] = a
                        // Seeds a caption from the body and attachment before decryptMessages is
                        // called, so the bubble has text at once.
                        decrypted[msg.id] = attachmentCaption(msg.body, a)
                    }
                    decryptMessages(identity, decrypted, chat, attachments, listOf(msg))
                }
            }
            is WsEvent.Typing -> if (event.chatId == chat.id && event.userId != me?.id) {
                typingName.value = event.name
                // The tick grows even when the name is unchanged, so a repeated event from the
                // same typist still changes the observed state.
                typingTick.intValue = typingTick.intValue + 1
            }
            is WsEvent.Presence -> if (chat.type == "direct" && event.userId == chat.peerId) {
                peerOnline.value = event.online
                // Going online clears last-seen. Going offline keeps the previous value when the
                // event has no timestamp.
                peerLastSeenAt.value = if (event.online) null else event.lastSeenAt ?: peerLastSeenAt.value
            }
            is WsEvent.Read -> if (event.chatId == chat.id && chat.type == "direct" && event.userId == chat.peerId) {
                // An unparseable readAt yields null, and then the whole event is ignored.
                val readAt = runCatching { Instant.parse(event.readAt) }.getOrNull()
                val meId = me?.id
                if (readAt != null && meId != null) {
                    // Mark own messages sent up to the peer's read time as read
                    for (i in 0 until messages.size) {
                        val m = messages[i]
                        if (m.senderId == meId && !m.readByPeer) {
                            val created = runCatching { Instant.parse(m.createdAt) }.getOrNull()
                            // The check is inclusive: a message created exactly at readAt counts
                            // as read. A message whose createdAt won't parse stays unread.
                            if (created != null && !created.isAfter(readAt)) {
                                // The element is replaced by index so the SnapshotStateList
                                // records the change.
                                messages[i] = m.copy(readByPeer = true)
                            }
                        }
                    }
                }
            }
            is WsEvent.ChatUpdated -> if (event.chatId == chat.id) {
                chatTitle.value = event.title
                memberCount.value = event.memberCount
            }
            is WsEvent.Removed -> if (event.chatId == chat.id && event.userId == me?.id) {
                // Only the current user's removal closes the chat. Removals of other members are
                // ignored here.
                onLeft()
            }
        }
    }
}
