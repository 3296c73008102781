/*
 * Draws one row of the new-chat user list for a given index and binds it to a start-chat action.
 * Every row shares creatingId: if it holds "u7", row u7 shows busy and all rows are disabled, and
 * if it is null, every row is enabled and idle.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto

/** Item content of the user list: one UserRow per user. */
internal class NewChatItemContent(
    private val items: List<UserSummaryDto>,
    private val token: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenChat: (ChatDto) -> Unit,
    private val api: Api,
    private val onSessionLost: () -> Unit,
    private val creatingId: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke(i: Int) {
        val dto = items[i]
        val isBusy = creatingId.value == dto.id
        val enabled = creatingId.value == null
        // remember the start-chat action for this user
        val action = androidx.compose.runtime.remember(scope, onOpenChat, api, token, onSessionLost, dto) {
            NewChatStartAction(dto, scope, creatingId, error, onOpenChat, api, token, onSessionLost)
        }
        UserRow(dto, token, isBusy, enabled, action)
    }
}
