package place.gn.messenger.data

/**
 * Incoming WebSocket events.
 */
sealed interface WsEvent {
    /**
     * Carries one MessageDto received over the socket.
     */
    data class Message(val message: MessageDto) : WsEvent
    /**
     * readAt stays a plain string here; it is not parsed into a time value.
     */
    data class Read(val chatId: String, val userId: String, val readAt: String) : WsEvent

    /** A user is typing in a chat. */
    data class Typing(val chatId: String, val userId: String, val name: String) : WsEvent

    /** Presence change for a user. */
    data class Presence(val userId: String, val online: Boolean, val lastSeenAt: String?) : WsEvent

    /** Title or member count change in a chat. */
    data class ChatUpdated(val chatId: String, val title: String, val memberCount: Int) : WsEvent

    /** A user was removed from a chat. */
    data class Removed(val chatId: String, val userId: String) : WsEvent
}
