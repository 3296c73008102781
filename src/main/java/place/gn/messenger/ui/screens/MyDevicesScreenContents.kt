package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button contents of the devices screen; they read no state, so one instance each serves
// every composition.
internal object MyDevicesScreenContents {
    val backContent: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
    val cancelContent: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val refreshContent: @Composable RowScope.() -> Unit = { Text("Обновить") }
    val revokeContent: @Composable RowScope.() -> Unit = { Text("Отозвать") }
}
