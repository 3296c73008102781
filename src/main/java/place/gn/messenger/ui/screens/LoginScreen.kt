package place.gn.messenger.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.ui.userMessage

/** Вход по email и паролю; неподтверждённый email уходит на экран кода. */
@Composable
fun LoginScreen(
    api: Api,
    onAuth: (AuthResponse) -> Unit,
    onRegister: () -> Unit,
    onNeedCode: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The typed email survives recreation; the password is not kept in saved state.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val canSubmit = email.isNotBlank() && password.isNotEmpty()

    fun login() {
        // The keyboard Done action bypasses the button's enabled state, so empty fields and a
        // second tap during the request are stopped here.
        if (loading || !canSubmit) return
        loading = true; error = null
        scope.launch {
            try {
                onAuth(api.login(email.trim(), password))
            } catch (e: ApiException) {
                // The account exists but its email was never confirmed: the code screen sends a
                // fresh code on entry.
                if (e.code == "email_not_verified") onNeedCode(email.trim()) else error = e.message
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                loading = false
            }
        }
    }

    AuthForm(
        title = "Вход",
        subtitle = "Войдите, чтобы продолжить переписку.",
        email = email,
        onEmailChange = { email = it; error = null },
        password = password,
        onPasswordChange = { password = it; error = null },
        error = error,
        submitLabel = "Войти",
        onSubmit = ::login,
        loading = loading,
        canSubmit = canSubmit,
        switchPrompt = "Нет аккаунта?",
        switchLabel = "Зарегистрироваться",
        onSwitch = onRegister,
    )
}
