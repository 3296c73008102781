/*
 * Renders one row of a group's member list, showing the avatar, the name and a role label. When
 * the viewer is an admin and the row is another member, it also shows a button that toggles that
 * member's role and a button that asks to remove them. The row shares state with its caller
 * through the MutableState holders it receives. roleBusyState holds the id of the member whose
 * role change is in flight, removingState blocks both buttons while a removal runs, and
 * confirmRemoveState passes the chosen member on to a confirmation step. A role change sets the
 * role on the server, reloads the member list into membersState, and sends failures either to
 * errorState or to onSessionLost.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.UserSummaryDto
import place.gn.messenger.ui.ChatAvatar

// Row content of the group members list.
internal class GroupMembersItem(
    private val items: List<UserSummaryDto>,
    private val token: String,
    private val isAdmin: Boolean,
    private val meId: String,
    private val errorState: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    private val currentChatState: MutableState<ChatDto?>,
    private val membersState: MutableState<List<UserSummaryDto>>,
    private val onSessionLost: () -> Unit,
    private val roleBusyState: MutableState<String?>,
    private val removingState: MutableState<Boolean>,
    private val confirmRemoveState: MutableState<UserSummaryDto?>
) {
    /**
     * The index must be a valid position in items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChatAvatar(name=dto.name, size=42.dp, avatarColor=dto.avatarColor, userId=dto.id, avatarVersion=dto.avatarVersion, token=token)
            Spacer(modifier = Modifier.width(12.dp))
            // A weight of 1f makes the text column fill the remaining width, which keeps the admin
            // buttons at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (dto.id == meId) "${dto.name} (вы)" else dto.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The role is checked against the exact string "admin", and any other value shows
                // the ordinary member label.
                Text(
                    text = if (dto.role == "admin") "Администратор" else "Участник",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (dto.role == "admin") MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The current user's own row never gets these controls, so an admin cannot change or
            // remove themselves from this row.
            if (isAdmin && dto.id != meId) {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                // If no chat is loaded, the click does nothing and the busy state
                                // is left untouched.
                                val chat = currentChatState.value ?: return@launch
                                // The role toggles: "admin" becomes "member", and any other role,
                                // unknown ones included, becomes "admin".
                                val newRole = if (dto.role == "admin") "member" else "admin"
                                // While this id is set, the enabled check turns off both buttons
                                // on every row, but only this row shows the spinner.
                                roleBusyState.value = dto.id
                                errorState.value = null
                                try {
                                    api.setMemberRole(token, chat.id, dto.id, newRole)
                                    // The list is fetched again rather than edited locally. If
                                    // this fetch fails after the role was saved, the error shows
                                    // while membersState keeps the old roles.
                                    membersState.value = api.members(token, chat.id)
                                } catch (error: ApiException) {
                                    // Other API codes show the server's message.
                                    if (error.isSessionLost()) onSessionLost()
                                    else errorState.value = error.message
                                } catch (error: Exception) {
                                    errorState.value = error.message ?: "При сохранении роли произошла ошибка. Попробуйте ещё раз."
                                } finally {
                                    // Clearing the busy marker here runs after success and after
                                    // any failure, which re-enables the buttons on every row.
                                    roleBusyState.value = null
                                }
                            }
                        },
                        enabled = roleBusyState.value == null && !removingState.value
                    ) {
                        if (roleBusyState.value == dto.id) {
                            CircularProgressIndicator(modifier=Modifier.size(14.dp), strokeWidth=2.dp)
                        } else {
                            Text(if (dto.role == "admin") "Снять" else "Назначить")
                        }
                    }
                    // No API call happens here. The member is only stored in confirmRemoveState,
                    // so the actual removal depends on whatever watches that state.
                    TextButton(
                        onClick = { confirmRemoveState.value = dto },
                        enabled = roleBusyState.value == null && !removingState.value
                    ) {
                        Text("Исключить", color = Color(0xFFD32F2F))
                    }
                }
            }
        }
    }
}
