/*
 * Renders one lazy-list card for a safety number, showing the digit block, the short fingerprint
 * and two actions. Each instance holds a fixed snapshot `current` for display, plus shared Compose
 * state holders and the dependencies that a click passes on. The copy action uses only `context`
 * and the number. The toggle action forwards `scope`, `api`, `token`, `chat`, the three states and
 * `onSessionLost` to toggleVerified.
 */
package place.gn.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.SafetyNumberDto

/**
 * The state holders are shared with the caller, so any write toggleVerified makes through them is
 * visible to whoever built this item, while `current` stays fixed for the instance's lifetime.
 */
private class SafetyNumberItemContent(
    private val current: SafetyNumberDto,
    private val context: Context,
    private val info: MutableState<SafetyNumberDto?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val chat: ChatDto,
    private val onSessionLost: () -> Unit
) {

    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "60 цифр",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                // The card reads `current` rather than `info.value`, so the shown number follows a
                // change in `info` only when a new instance is created with the new value.
                SafetyDigits(current.safetyNumber)
                Spacer(Modifier.height(12.dp))
                Text(
                    "короткий отпечаток: ${current.fingerprint}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = { copyNumber(context, current.safetyNumber) }
                    ) {
                        CopyLabel()
                    }
                    // Reading `busy.value` here makes the button recompose with the flag and stay
                    // disabled while it is true, blocking further taps until something sets it
                    // back to false.
                    TextButton(
                        onClick = {
                            toggleVerified(
                                scope = scope,
                                info = info,
                                busy = busy,
                                error = error,
                                api = api,
                                token = token,
                                chat = chat,
                                onSessionLost = onSessionLost
                            )
                        },
                        enabled = !busy.value
                    ) {
                        // The label comes from the `current` snapshot, so it reflects the state at
                        // construction time.
                        ToggleLabel(current)
                    }
                }
            }
        }
    }
}
