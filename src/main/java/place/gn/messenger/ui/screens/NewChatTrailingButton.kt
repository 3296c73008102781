package place.gn.messenger.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * New chat screen top bar action: a TextButton that calls [onNewGroup].
 */
internal class NewChatTrailingButton(private val onNewGroup: () -> Unit) {
    @Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        // The RowScope receiver lets this fill any RowScope slot, such as a top bar's actions.
        TextButton(onClick = onNewGroup) { androidx.compose.material3.Text("Новая группа") }
    }
}
