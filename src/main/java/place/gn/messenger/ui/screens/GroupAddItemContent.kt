/*
 * Draws one user row in a lazy list and keeps the shared set of selected user ids in step with
 * that row's checkbox.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import place.gn.messenger.data.UserSummaryDto

class GroupAddItemContent(
    private val items: List<Any?>,
    private val token: String,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val user = items[index] as UserSummaryDto
        SelectableUserRow(
            user = user,
            token = token,
            checked = selected.value.contains(user.id),
            onToggle = {
                selected.value = selected.value.let { ids ->
                    if (user.id in ids) ids - user.id else ids + user.id
                }
            },
        )
    }
}
