/*
 * Packages one member with the screen's shared state holders as a no-argument click handler.
 * Invoking it forwards every holder to toggleRole unchanged. Because roleBusy, error, currentChat
 * and members are shared MutableState objects, any writes toggleRole makes to them reach the
 * composables that read them, such as the role button label.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto

private class GroupMembersRoleToggle(
    private val member: UserSummaryDto,
    private val scope: CoroutineScope,
    private val roleBusy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val api: Api,
    private val token: String,
    private val currentChat: MutableState<ChatDto>,
    private val members: MutableState<List<UserSummaryDto>>,
    private val onSessionLost: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        toggleRole(
            scope = scope,
            roleBusy = roleBusy,
            error = error,
            api = api,
            token = token,
            currentChat = currentChat,
            members = members,
            onSessionLost = onSessionLost,
            member = member,
        )
    }
}
