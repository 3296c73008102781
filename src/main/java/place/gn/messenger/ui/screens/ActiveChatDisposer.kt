/*
 * On dispose, clears AppState's active chat id, but only while it still holds this chat's id.
 */
package place.gn.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import place.gn.messenger.data.ChatDto
import place.gn.messenger.push.AppState

class ActiveChatDisposer(private val chat: ChatDto) : DisposableEffectResult {
    override fun dispose() {
        if (AppState.activeChatId == chat.id) AppState.activeChatId = null
    }
}
