/*
 * Wraps content in MaterialTheme with only the primary colour chosen and Material 3 defaults for
 * everything else. Light or dark follows the system setting and is read again on each
 * recomposition.
 */
package place.gn.messenger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF3D5AFE)

/** Тема приложения: Material 3, светлая или тёмная по системной настройке. */
@Composable
fun GnTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFF8C9EFF))
    else lightColorScheme(primary = Brand)
    MaterialTheme(colorScheme = colors, content = content)
}
