package place.gn.messenger.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Хранит id чата, в который должен перейти UI: один источник
 * публикует, UI подписывается на [events].
 */
object PendingChat {
    /**
     * StateFlow keeps only the latest id, and assigning an equal id emits nothing new.
     */
    private val _events = MutableStateFlow<String?>(null)
    val events: StateFlow<String?> = _events.asStateFlow()

    fun publish(chatId: String?) {
        // Null, empty or whitespace-only ids are ignored and keep the previous id; others are
        // stored trimmed.
        val trimmed = chatId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        _events.value = trimmed
    }

    /** Сбрасывает ожидающий id чата. */
    fun clear() {
        _events.value = null
    }
}
