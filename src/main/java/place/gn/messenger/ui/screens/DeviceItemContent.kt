package place.gn.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import place.gn.messenger.data.DeviceDto

// One row of the device list; tapping revoke asks for confirmation first.
class DeviceItemContent(
    private val items: List<DeviceDto>,
    private val currentDeviceId: String,
    private val revoking: MutableState<String?>,
    private val confirmRevoke: MutableState<DeviceDto?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val d = items[index]
        val isCurrent = d.id == currentDeviceId
        // Only the device whose id equals revoking shows the spinner; a null revoking matches no
        // device.
        // Tapping only stores d in confirmRevoke; the revoke itself waits for the dialog's confirm
        // button.
        DeviceCard(
            d,
            isCurrent,
            revoking.value == d.id,
            { confirmRevoke.value = d },
        )
    }
}
