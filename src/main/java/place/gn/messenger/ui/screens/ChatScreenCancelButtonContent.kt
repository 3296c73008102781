package place.gn.messenger.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the leave dialog: only hides the dialog; disabled while leaving.
internal class ChatScreenCancelButtonContent(
    private val leavingState: MutableState<Boolean>,
    private val confirmLeaveState: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Only the dialog flag changes. While a leave is running, the button is disabled and cannot
    // close the dialog.
    TextButton(onClick = {
        confirmLeaveState.value = false
    }, enabled = leavingState.value.not()) {
        Text("Cancel")
    }
  }
}
