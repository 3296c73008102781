/*
 * Draws the voice button's content from the shared busy and playing states: a small spinner while
 * a toggle runs, otherwise a pause or play icon with a matching content description.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun VoiceActionIcon(busy: MutableState<Boolean>, playing: MutableState<Boolean>) {
    // busy is checked first, so the spinner hides the playing state until the toggle finishes.
    if (busy.value) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    else Icon(
        if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (playing.value) "Пауза" else "Слушать"
    )
}
