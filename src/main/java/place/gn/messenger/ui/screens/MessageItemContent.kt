/*
 * Renders one row of a lazy message list. It takes the message at the index, resolves its
 * attachment and display text from the shared attachment and decryption maps, and builds a short
 * preview of the message it replies to. It then hands all of this to MessageBubble together with
 * reply and error actions. The method itself only reads the maps and lists.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.data.UserDto
import place.gn.messenger.media.MediaCache
import place.gn.messenger.ui.attachmentCaption
import place.gn.messenger.ui.attachmentLabel

class MessageItemContent(
    private val items: List<MessageDto>,
    private val attachments: SnapshotStateMap<String, AttachmentDto>,
    private val decrypted: SnapshotStateMap<String, String>,
    private val api: Api,
    private val token: String,
    private val mediaCache: MediaCache,
    private val chat: ChatDto,
    private val me: UserDto?,
    private val showReceipts: Boolean,
    private val replyingTo: MutableState<MessageDto?>,
    private val error: MutableState<String?>,
    private val messages: SnapshotStateList<MessageDto>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The message's own attachment takes precedence. The map is used only when that is null.
        val att = m.attachment ?: attachments[m.id]
        // Encrypted messages (encVersion 1) show only decrypted text, which is null until
        // decryption fills it. Plain attachment messages prefer decrypted text and fall back to a
        // computed caption.
        val text =
            if (m.encVersion == 1) decrypted[m.id]
            else if (att != null) decrypted[m.id] ?: attachmentCaption(m.body, att)
            else m.body
        // Searches only the loaded messages. If the replied-to message isn't loaded, replied is
        // null.
        val replied = m.replyToId?.let { rid -> messages.firstOrNull { it.id == rid } }
        val repAtt = replied?.let { it.attachment ?: attachments[it.id] }
        // Preview of the replied-to message: its text if not blank, else the attachment label
        val repPreview = m.replyToBody ?: replied?.let { rm
            ->
            when {
                // Used only when replyToBody is null. An encrypted reply that is not yet decrypted
                // gives null here, so the preview falls through to the attachment label, or to
                // null if there is none.
                rm.encVersion == 1 -> decrypted[rm.id]
                repAtt != null -> attachmentCaption(rm.body, repAtt)
                else -> rm.body
            }
                ?.takeIf { it.isNotBlank() }
                ?: repAtt?.let { attachmentLabel(it) }
        }
        val grouped = chat.type == "group" && m.senderId != me?.id

        MessageBubble(
            m,
            text,
            att,
            repPreview,
            api,
            token,
            mediaCache,
            grouped,
            m.senderAvatarVersion,
            m.senderId == me?.id,
            showReceipts,
            SetReplyingToAction(m, replyingTo),
            SetErrorAction(error)
        )
    }
}
