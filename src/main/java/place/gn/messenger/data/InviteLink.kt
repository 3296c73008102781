package place.gn.messenger.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the most recently published invite token until it is cleared.
 * Observers read it from [events].
 */
object InviteLink {
    private val _events = MutableStateFlow<String?>(null)
    val events: StateFlow<String?> = _events.asStateFlow()

    /** Publish an invite token. Ignores anything that is not a base64url token of 16 to 64 characters. */
    fun publish(token: String?) {
        // Trimming first lets a token pasted with a trailing newline pass; 15 or 65 characters
        // fail.
        val clean = token?.trim()?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{16,64}$")) }
        // Rejected input keeps the previous token, and republishing an equal token does not
        // re-emit.
        if (clean != null) _events.value = clean
    }

    /** Mark a processed link consumed, or start fresh. */
    fun clear() { _events.value = null }
}
