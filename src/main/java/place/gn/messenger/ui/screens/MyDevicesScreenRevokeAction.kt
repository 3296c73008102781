/*
 * Renders the revoke dialog's confirm button for one device, passing that device and the screen's
 * shared state holders to revoke. It shares revoking with the cancel button and the device cards,
 * so while revoking holds an id both dialog buttons are disabled and the card with that id shows
 * its spinner.
 */
package place.gn.messenger.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.DeviceDto

// Confirm button of the revoke dialog; disabled while another revoke is in progress.
internal class MyDevicesScreenRevokeAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val onSessionLost: () -> Unit,
    private val device: DeviceDto,
    private val revoking: MutableState<String?>,
    private val error: MutableState<String?>,
    private val confirmRevoke: MutableState<DeviceDto?>,
    private val devices: MutableState<List<DeviceDto>>,
) {
    @Composable
    operator fun invoke() {
        // device is fixed at construction, so the device revoked is the one this instance was
        // built with; enabled only checks that revoking is null, not which id it holds.
        TextButton(
            onClick = {
                revoke(
                    scope,
                    revoking,
                    error,
                    api,
                    token,
                    confirmRevoke,
                    devices,
                    onSessionLost,
                    device,
                )
            },
            enabled = revoking.value == null,
            content = MyDevicesScreenContents.revokeContent,
        )
    }
}
