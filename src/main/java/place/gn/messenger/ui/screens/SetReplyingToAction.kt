package place.gn.messenger.ui.screens

import androidx.compose.runtime.MutableState
import place.gn.messenger.data.MessageDto

/** Marks [message] as the message being replied to. */
internal class SetReplyingToAction(
    private val message: MessageDto,
    private val replyingTo: MutableState<MessageDto?>,
) : () -> Unit {
    /**
     * Replaces any earlier reply target with the message captured at construction.
     */
    override fun invoke() {
        replyingTo.value = message
    }
}
