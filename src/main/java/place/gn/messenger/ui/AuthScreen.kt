package place.gn.messenger.ui

/** Экраны до входа: вход / регистрация / код из письма. */
sealed interface AuthScreen {
    data object Login : AuthScreen
    data object Register : AuthScreen
    /**
     * Code keeps the email it was sent to, plus a cooldown value.
     */
    data class Code(val email: String, val cooldown: Int) : AuthScreen
}
