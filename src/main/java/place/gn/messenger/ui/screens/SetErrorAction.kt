/*
 * A function object that stores each string it receives as the current error.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableState

internal class SetErrorAction(
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        error.value = value
    }
}
