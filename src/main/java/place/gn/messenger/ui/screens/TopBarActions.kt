/*
 * Builds the chat top bar's trailing controls and picks one of two layouts from the chat type. The
 * composable keeps no state of its own. The menu's visibility, the leave confirmation, the report
 * flag and the block status all live in MutableState objects owned by the caller. The menu items
 * only flip those flags or call the supplied callbacks, except Block, which hands the scope, api,
 * token and state holders to toggleBlock.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto

/**
 * The chat top-bar's trailing actions: for groups the Invite + overflow-menu
 * actions (admin-gated), for DMs the verify + overflow-menu actions with the
 * Block/Report destinations.
 */
@Composable
internal fun RowScope.TopBarActions(
    chat: ChatDto,
    isAdmin: Boolean,
    onInvite: () -> Unit,
    onSafetyNumber: () -> Unit,
    menuOpen: MutableState<Boolean>,
    onMembers: () -> Unit,
    confirmLeave: MutableState<Boolean>,
    scope: CoroutineScope,
    blockedPeer: MutableState<Boolean>,
    api: Api,
    token: String,
    error: MutableState<String?>,
    onSessionLost: () -> Unit,
    reportOpen: MutableState<Boolean>,
) {
    // Only the exact string "group" selects the group layout; any other type value falls through
    // to the direct-chat branch.
    if (chat.type == "group") {
        // Invite is admin-only.
        if (isAdmin) {
            // When isAdmin is false nothing is emitted here, so the overflow button comes first.
            TextButton(onClick = onInvite) { Text("Invite") }
        }
        // Overflow menu: members, safety number and leave.
        IconButton(
            onClick = { menuOpen.value = true },
        ) { Icon(Icons.Default.MoreVert, contentDescription = "More options") }
        // Visibility is read from menuOpen on each recomposition, and dismissing resets it so the
        // button can reopen the menu.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
        ) {
            // Each item sets menuOpen to false before acting, so the menu is collapsed by the time
            // the callback runs.
            DropdownMenuItem(
                text = { Text("Members") },
                modifier = Modifier.semantics { contentDescription = "menu_group_info" },
                onClick = {
                    menuOpen.value = false
                    onMembers()
                },
            )
            // View the group safety number.
            DropdownMenuItem(
                text = { Text("Safety Number") },
                modifier = Modifier.semantics { contentDescription = "Safety Number" },
                onClick = {
                    menuOpen.value = false
                    onSafetyNumber()
                },
            )
            // Nothing is left here; the item only raises confirmLeave, so leaving depends on code
            // that observes that flag.
            DropdownMenuItem(
                text = { Text("Leave group") },
                modifier = Modifier.semantics { contentDescription = "menu_leave_group" },
                onClick = {
                    menuOpen.value = false
                    confirmLeave.value = true
                },
            )
        }
    } else {
        // Safety number verification for the peer's identity key.
        IconButton(
            onClick = onSafetyNumber,
        ) {
            Icon(Icons.Default.Shield, contentDescription = "Verify safety number")
        }
        // The direct-chat layout uses the same menuOpen flag, but only one branch is composed for
        // a given chat.
        IconButton(
            onClick = { menuOpen.value = true },
        ) { Icon(Icons.Default.MoreVert, contentDescription = "More options") }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // The label is read from blockedPeer while composing, so it switches between Block and
            // Unblock once toggleBlock changes that state.
            DropdownMenuItem(
                text = { Text(if (blockedPeer.value) "Unblock" else "Block") },
                onClick = {
                    menuOpen.value = false
                    toggleBlock(chat, scope, api, token, blockedPeer, error, onSessionLost)
                },
            )
            // Report the peer; only offered in direct chats (this else branch).
            DropdownMenuItem(
                text = { Text("Report") },
                onClick = {
                    menuOpen.value = false
                    reportOpen.value = true
                },
            )
        }
    }
}
