package place.gn.messenger.push

/**
 * Какой чат сейчас на экране — чтобы не слать уведомление о сообщении из того
 * чата, который пользователь и так видит.
 */
object AppState {
    /**
     * Volatile because the FCM service reads these off the UI thread.
     */
    @Volatile
    var foreground: Boolean = false

    @Volatile
    var activeChatId: String? = null
}
