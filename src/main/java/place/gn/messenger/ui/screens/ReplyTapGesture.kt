/*
 * Calls the reply callback on a long press and ignores plain taps.
 */
package place.gn.messenger.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Только долгое нажатие.
 */
internal suspend fun PointerInputScope.awaitReplyTap(onReply: () -> Unit) {
    // Keeps listening until the pointer input scope is cancelled.
    detectTapGestures(onLongPress = { onReply() })
}
