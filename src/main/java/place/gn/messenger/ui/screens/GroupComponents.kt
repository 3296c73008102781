/*
 * Provides two Compose pieces for group member selection: a tappable user row whose checkbox
 * mirrors a caller-owned checked flag, and a centred empty-state placeholder. No selection state
 * is held here. The row only reports taps through onToggle, and the caller must flip its own state
 * and recompose with the new checked value.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.BrandMark
import place.gn.messenger.ui.ChatAvatar

/** Строка выбора пользователя: чекбокс + аватар + имя. */
@Composable
fun SelectableUserRow(
    user: UserSummaryDto,
    token: String,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The whole row is clickable, so a tap on the avatar or the name also toggles the selection.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onCheckedChange the checkbox has no click handler of its own, so the row's
        // click is the only toggle and one tap fires onToggle once.
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        ChatAvatar(user.name, 40.dp, user.avatarColor, user.id, user.avatarVersion, token)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name the remaining width, so a long name is cut to one line with an
        // ellipsis instead of pushing the row wider.
        Text(
            user.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Пустое состояние списка пользователей с логотипом и пояснением. */
@Composable
fun EmptyGroupUsers(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // This spacer and the one at the bottom have equal weight, which centres the logo and text
        // vertically even though the arrangement is Top.
        Spacer(Modifier.weight(1f))
        BrandMark(sizeDp = 56.dp)
        Spacer(Modifier.height(16.dp))
        Text(title, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.weight(1f))
    }
}
