/*
 * Records the given member in the shared confirmRemove state when invoked, so any reader of that
 * state sees this member.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableState
import place.gn.messenger.data.UserSummaryDto

private class GroupMembersConfirmRemoveAction(
    private val member: UserSummaryDto,
    private val confirmRemove: MutableState<UserSummaryDto?>,
) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = member
    }
}
