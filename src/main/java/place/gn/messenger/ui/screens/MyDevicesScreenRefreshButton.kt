/*
 * Renders a top app bar text button that reloads the device list by passing the screen's shared
 * state holders to load. The button itself only reads loading, to disable itself; devices, error,
 * token and onSessionLost are handed on unchanged, so what a reload shows depends entirely on what
 * load writes to them.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.DeviceDto

// Top app bar action that reloads the device list; disabled while loading.
internal class MyDevicesScreenRefreshButton(
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val onSessionLost: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val devices: MutableState<List<DeviceDto>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Disabled while loading is true, so this button cannot start a second reload while one is
        // marked as running.
        TextButton(
            onClick = {
                load(
                    scope,
                    loading,
                    api,
                    token,
                    devices,
                    error,
                    onSessionLost,
                )
            },
            enabled = !loading.value,
            content = MyDevicesScreenContents.refreshContent,
        )
    }
}
