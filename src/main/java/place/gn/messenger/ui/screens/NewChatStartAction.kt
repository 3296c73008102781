/*
 * Packs one picked user together with the screen's shared state and callbacks into a no-argument
 * click handler. Calling it passes everything to startChat, which does the chat creation, so this
 * class holds no logic.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.data.Api
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.UserSummaryDto

/** The picked-user row action: starts a chat with [user]. */
internal class NewChatStartAction(
    private val user: UserSummaryDto,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val creatingId: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val onOpenChat: (ChatDto) -> Unit,
    private val api: Api,
    private val token: String,
    private val onSessionLost: () -> Unit,
) : () -> Unit {
    override fun invoke() = startChat(scope, creatingId, error, onOpenChat, api, token, onSessionLost, user)
}
