/*
 * Wraps the leave-confirmation button in a callable object. The constructor captures everything
 * leaveGroup needs, so the composable itself reads only leavingState for its enabled flag and
 * passes the rest on unchanged when tapped.
 */
package place.gn.messenger.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto

// Confirm button of the leave dialog: hides the dialog and leaves the group; disabled while leaving.
internal class ChatScreenLeaveButtonContent(
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val chat: ChatDto,
    private val onLeft: () -> Unit,
    private val onSessionLost: () -> Unit,
    private val leavingState: MutableState<Boolean>,
    private val confirmLeaveState: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // The dialog flag is cleared before leaveGroup is called, so the dialog closes on the tap
    // itself. This happens whatever leaveGroup then does with leavingState, errorState and the two
    // callbacks.
    TextButton(onClick = {
        confirmLeaveState.value = false
        leaveGroup(scope, leavingState, errorState, api, token, chat, onLeft, onSessionLost)
    }, enabled = leavingState.value.not()) {
        Text("Leave")
    }
  }
}
