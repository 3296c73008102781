/*
 * Shows the quoted-message block of a reply as a padded column, with a bold sender label above up
 * to two lines of reply text.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import place.gn.messenger.data.MessageDto

@Composable
internal fun ReplyPreview(message: MessageDto, replyText: String?) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses a generic label (Russian for "Message") when the message has no replyToSenderName.
        Text(
            text = message.replyToSenderName ?: "Сообщение",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // A null replyText shows a placeholder (Russian for "Encrypted message"), and longer text
        // is cut to two lines with an ellipsis.
        Text(
            text = replyText ?: "Зашифрованное сообщение",
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
