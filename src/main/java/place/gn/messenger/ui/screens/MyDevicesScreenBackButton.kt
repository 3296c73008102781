/*
 * Wraps the screen's back callback in an icon button whose icon is the shared
 * MyDevicesScreenContents.backContent.
 */
package place.gn.messenger.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the top app bar.
internal class MyDevicesScreenBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = MyDevicesScreenContents.backContent,
        )
    }
}
