package place.gn.messenger.testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import place.gn.messenger.data.Api
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.data.Session
import place.gn.stub.StubServer
import java.util.UUID

/** The stand-in server (stubs/server), started once in this JVM; the app's Api() is pointed at it. */
object Stub {
    val server: StubServer by lazy { StubServer.start() }

    /** Points Api()'s default base URL at the stub and returns a client for the test's own calls. */
    fun api(): Api {
        System.setProperty("gn.baseUrl", server.baseUrl)
        return Api()
    }

    fun newEmail(): String = "u${UUID.randomUUID().toString().take(8)}@test.example"

    /** The code in the newest mail the server "sent" to [email]. */
    fun codeFor(email: String): String =
        server.mailLog.last { it.startsWith("To: $email ") }.substringAfter("code: ").trim()

    /** A confirmed account, registered through the server's own sign-up and mail code. */
    fun newUser(name: String, password: String = "secret123"): AuthResponse = runBlocking {
        val api = api()
        val email = newEmail()
        api.register(email, name, password)
        api.verify(email, codeFor(email))
    }

    /** Saves [auth] as the app's session, as a sign-in would, so MainActivity opens signed in. */
    fun signIn(auth: AuthResponse) {
        Session(ApplicationProvider.getApplicationContext<Context>()).save(auth)
    }
}

/** Waits (real time: the server answers on other threads) until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}
