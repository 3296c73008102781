/*
 * Draws the label of one member's role button. It shows text while roleBusy holds a different id
 * or null, and a small 16dp spinner while roleBusy equals this member's id.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import place.gn.messenger.data.UserSummaryDto

private class GroupMembersRoleButtonLabel(
    private val member: UserSummaryDto,
    private val roleBusy: MutableState<String?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (roleBusy.value != member.id) {
            // Only the exact role "admin" offers demotion; any other value, including different
            // casing, offers promotion.
            Text(if (member.role == "admin") "Снять админа" else "Сделать админом")
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
