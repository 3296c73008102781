/*
 * Renders the inner content of one chat message bubble as a vertical stack: the sender name for
 * incoming messages, a quoted reply block, an attachment, the text body, and a footer with the
 * time and, for own messages, read marks. The caller passes in the text and reply text already
 * resolved, so this composable only lays them out. Media display is handed to AttachmentView along
 * with the api, token, cache and error callback. Tinted elements take their colour from the
 * surrounding LocalContentColor, so they follow whatever colour the outer bubble sets.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.MessageDto
import place.gn.messenger.media.MediaCache
import place.gn.messenger.ui.formatMessageTime

@Composable
fun MessageBubbleContent(
    mine: Boolean,
    message: MessageDto,
    attachment: AttachmentDto?,
    api: Api,
    token: String,
    mediaCache: MediaCache,
    onMediaError: (String) -> Unit,
    text: String?,
    replyText: String?,
    showReceipts: Boolean
) {
    // Read once here so that the reply background, timestamp and ticks are all tinted from the
    // bubble's content colour rather than from a theme colour.
    val contentColor = LocalContentColor.current
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The sender name labels only incoming messages.
        if (!mine) {
            Text(
                text = message.senderName,
                modifier = Modifier.padding(bottom = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The reply block appears whenever replyToId is non-blank, even if replyText is null; both
        // values are passed to ReplyPreview unchanged.
        if (!message.replyToId.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = contentColor.copy(alpha = 0.12f),
                contentColor = contentColor,
                shape = RoundedCornerShape(8.dp)
            ) {
                ReplyPreview(message, replyText)
            }
            Spacer(Modifier.height(4.dp))
        }
        if (attachment != null) {
            AttachmentView(api, token, attachment, mediaCache, onMediaError, mine, Modifier.fillMaxWidth())
            // The gap goes only between an attachment and the text, so a bubble with only an
            // attachment has no trailing space.
            if (!text.isNullOrBlank()) Spacer(Modifier.height(6.dp))
        }
        // The fixed placeholder appears only when there is neither usable text nor an attachment.
        // Blank text together with an attachment shows just the attachment.
        if (!text.isNullOrBlank()) {
            Text(text = text, style = MaterialTheme.typography.bodyMedium)
        } else if (attachment == null) {
            Text("Зашифрованное сообщение", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(2.dp))
        // Aligning to End inside the Start-aligned column puts the footer at the bubble's trailing
        // edge.
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                formatMessageTime(message.createdAt),
                color = contentColor.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall
            )
            // Ticks show only on own messages when showReceipts is true: one faded tick while the
            // peer has not read the message, and two at full opacity once readByPeer is set.
            if (mine && showReceipts) {
                Spacer(Modifier.width(4.dp))
                Text(
                    text = if (message.readByPeer) "✓✓" else "✓",
                    color = contentColor.copy(alpha = if (message.readByPeer) 1f else 0.65f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
