/*
 * Collects a name, an email and a password, registers the account, and on success hands the
 * trimmed email to onCodeSent. It reuses AuthForm in the same way as the login screen and passes
 * the name field through the trailing content lambda. Name and email are kept in saveable state,
 * while the password is kept only in remember. The loading flag allows one request at a time.
 */
package place.gn.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import place.gn.messenger.data.Api
import place.gn.messenger.data.ApiException
import place.gn.messenger.ui.userMessage

/** Регистрация: после неё сервер шлёт код на email, дальше — экран кода. */
@Composable
fun RegisterScreen(
    api: Api,
    onCodeSent: (String) -> Unit,
    onLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Name and email must contain some non-space text, while the password accepts any character.
    // So name " " gives false, but password "   " counts as filled in.
    val canSubmit = name.isNotBlank() && email.isNotBlank() && password.isNotEmpty()

    fun register() {
        // Same guard as the button's enabled state, for the keyboard Done action.
        if (loading || !canSubmit) return
        loading = true; error = null
        scope.launch {
            try {
                // Name and email are trimmed before sending; the password is sent exactly as
                // typed. onCodeSent receives the same trimmed email that was registered.
                api.register(email.trim(), name.trim(), password)
                // The server has just sent a code, so the code screen starts with its cooldown.
                onCodeSent(email.trim())
            } catch (e: ApiException) {
                // The server's message is shown as it is; unlike the chat screens, no error code
                // is checked here.
                error = e.message
            } catch (e: Exception) {
                // Any other exception is shown through userMessage.
                error = e.userMessage()
            } finally {
                // Runs even after onCodeSent has been called, and on cancellation too.
                loading = false
            }
        }
    }

    // System back returns to the login screen, like the link below.
    BackHandler(onBack = onLogin)

    AuthForm(
        title = "Регистрация",
        subtitle = "Мы отправим шестизначный код на ваш email.",
        email = email,
        onEmailChange = { email = it; error = null },
        password = password,
        onPasswordChange = { password = it; error = null },
        error = error,
        submitLabel = "Зарегистрироваться",
        onSubmit = ::register,
        loading = loading,
        canSubmit = canSubmit,
        switchPrompt = "Уже есть аккаунт?",
        switchLabel = "Войти",
        onSwitch = onLogin,
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        Spacer(Modifier.height(12.dp))
    }
}
