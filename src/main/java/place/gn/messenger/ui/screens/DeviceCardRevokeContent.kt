package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Label of a device card's revoke button; shows a spinner while the revoke request runs.
internal class DeviceCardRevokeContent(
    private val busy: Boolean,
) {
    /**
     * The RowScope argument fits the button's content slot and is not used. busy is fixed per
     * instance, so switching between spinner and text needs a new instance.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("Отозвать", color = MaterialTheme.colorScheme.error)
        }
    }
}
