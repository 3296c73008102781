/*
 * Draws a back-arrow icon button that calls the onBack callback given at construction; the screen
 * invokes an instance as if it were a composable function.
 */
package place.gn.messenger.ui.screens

import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * New chat screen back button.
 */
internal class NewChatBackIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(
                androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
            )
        }
    }
}
