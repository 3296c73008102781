/*
 * Drives sign-up, code confirmation, sign-in, a refused password, an unconfirmed account and a
 * restored session through MainActivity's Compose UI, with the stub server answering. Accounts
 * that a test needs beforehand are made directly through Stub and Api calls, while the step under
 * test is typed and clicked on screen. Each check waits in real time for some text to appear. The
 * api field must be created before the rule launches the activity.
 */
package place.gn.messenger.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import place.gn.messenger.MainActivity
import place.gn.messenger.data.ApiException
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** Sign-up, sign-in and the saved session, driven through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    // Created before the rule launches the activity, so App's Api() already points at the stub.
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The auth screens scroll, and Robolectric's default screen is short: buttons are scrolled
    // into view before a click.
    private fun logIn(email: String, password: String) {
        // Fields are found by their visible label text, so renaming a label in the UI breaks these
        // lookups.
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText("Войти").performScrollTo().performClick()
    }

    /**
     * Registers only through the UI, then reads the code the server logged for this address and
     * types it into the confirmation screen.
     */
    @Test fun registerVerifyCodeOpensChats() {
        val email = Stub.newEmail()
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        rule.onNodeWithText("Имя").performTextInput("Аня")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput("secret123")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        rule.waitForText("Подтвердите email")
        // hasSetTextAction matches any editable node, and onNode fails when more than one matches,
        // so the code screen must show exactly one input.
        rule.onNode(hasSetTextAction()).performTextInput(Stub.codeFor(email))
        rule.onNodeWithText("Подтвердить").performScrollTo().performClick()
        rule.waitForText("Чаты")
    }

    @Test fun logInOpensChats() {
        val auth = Stub.newUser("Борис")
        logIn(auth.user.email, "secret123")
        rule.waitForText("Чаты")
    }

    @Test fun wrongPasswordShowsServerMessage() {
        val email = Stub.newUser("Вера").user.email
        // Asks the server for the refusal first, so the screen is expected to show the server's
        // own message text rather than a fixed string; the cast fails the test if login succeeds
        // or throws another type.
        val refused = runBlocking { runCatching { api.login(email, "wrong-pass") }.exceptionOrNull() as ApiException }
        assertEquals("invalid_credentials", refused.code)
        logIn(email, "wrong-pass")
        rule.waitForText(refused.message!!)
    }

    @Test fun unconfirmedAccountGoesToCodeScreen() {
        val email = Stub.newEmail()
        // The account is registered but never verified, so signing in is expected to lead to the
        // code screen, whose text names the address.
        runBlocking { api.register(email, "Гоша", "secret123") }
        logIn(email, "secret123")
        rule.waitForText("Шестизначный код отправлен на $email.")
    }

    @Test fun savedSessionSkipsLoginOnNextStart() {
        Stub.signIn(Stub.newUser("Дина"))
        // Recreating the activity makes it start again and read the session that Stub.signIn
        // saved, with no login typed.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Чаты")
    }
}
