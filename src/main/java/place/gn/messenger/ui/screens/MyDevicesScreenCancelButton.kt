/*
 * Renders the revoke dialog's dismiss button, which closes the dialog by setting confirmRevoke to
 * null and reads revoking shared with the confirm button and device cards.
 */
package place.gn.messenger.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import place.gn.messenger.data.DeviceDto

// Dismiss button of the revoke dialog; clears the pending confirmation.
internal class MyDevicesScreenCancelButton(
    private val revoking: MutableState<String?>,
    private val confirmRevoke: MutableState<DeviceDto?>,
) {
    @Composable
    operator fun invoke() {
        // Disabled whenever revoking holds an id, so the dialog cannot be dismissed while a revoke
        // is marked in progress.
        TextButton(
            onClick = { confirmRevoke.value = null },
            enabled = revoking.value == null,
            content = MyDevicesScreenContents.cancelContent,
        )
    }
}
