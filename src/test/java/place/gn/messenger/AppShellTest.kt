/*
 * Robolectric tests of the app shell: push token registration, posting and tapping notifications,
 * logout, and an expired session. Before each test, Stub.api() is called and AppState is reset, so
 * every test starts in the background with no open chat. Posted notifications are read through the
 * NotificationManager shadow, and UI checks run through an empty compose rule attached to an
 * ActivityScenario.
 */
package place.gn.messenger

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.data.Session
import place.gn.messenger.push.AppState
import place.gn.messenger.push.GnMessagingService
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * These are getters, so each access reads the current application context and its current list
     * of notifications.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun pointAtStub() {
        Stub.api()
        AppState.foreground = false
        AppState.activeChatId = null
    }

    /**
     * A token that arrives while signed out must not be registered. After signing in again, the
     * next token must be the only one stored, so the set is exactly {"fcm-1"}.
     */
    @Test fun newFcmTokenIsRegisteredOnlyWhenSignedIn() {
        val service = Robolectric.setupService(GnMessagingService::class.java)
        val auth = Stub.newUser("Пётр")
        Stub.signIn(auth)
        Session(app).clear()   // signed out again, as logout leaves it
        service.onNewToken("fcm-signed-out")
        Stub.signIn(auth)
        service.onNewToken("fcm-1")
        // The test polls because registration may complete after onNewToken returns.
        waitFor { Stub.server.pushTokens(auth.user.id).isNotEmpty() }
        assertEquals(setOf("fcm-1"), Stub.server.pushTokens(auth.user.id))
    }

    @Test fun messagePostsNotificationButNotForTheOpenChatNorWithoutBody() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(GnMessagingService::class.java)
        // In the foreground with "open-chat" open, the first push targets that chat and the second
        // has no body; only the third may post. single() fails unless exactly one notification
        // exists.
        AppState.foreground = true
        AppState.activeChatId = "open-chat"
        service.onMessageReceived(push("open-chat", "Не покажется"))
        service.onMessageReceived(push("other-chat", null))
        service.onMessageReceived(push("other-chat", "Привет!"))
        assertEquals("Привет!", notifications.single().extras.getString("android.text"))
    }

    @Test fun notificationTapOpensThatChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = Stub.newUser("Марина")
        val peer = Stub.newUser("Глеб")
        // The peer creates the chat with its own token, so the chat exists before the test signs
        // in as me.
        val chat = runBlocking { Stub.api().createChat(peer.accessToken, me.user.id) }
        Stub.signIn(me)
        Robolectric.setupService(GnMessagingService::class.java).onMessageReceived(push(chat.id, "Глеб: привет"))
        // The PendingIntent shadow exposes the Intent behind the tap. Launching MainActivity with
        // that Intent must land in the chat with Глеб.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            rule.waitForText("Сообщение")   // the chat room's input field
            rule.onNodeWithText("Глеб").assertExists()
        }
    }

    @Test fun logoutClearsSessionAndMediaCache() {
        val auth = Stub.newUser("Вера")
        Stub.signIn(auth)
        // A file under cacheDir/gn_media; logout must delete it along with the session.
        val cached = File(app.cacheDir, "gn_media/some-file").apply { parentFile!!.mkdirs(); writeText("x") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Чаты")
            rule.onNodeWithText("Выйти").performClick()
            rule.waitForText("Вход")
        }
        // Checked after the scenario has closed.
        assertNull(Session(app).token)
        assertFalse(cached.exists())
    }

    @Test fun expiredSessionReturnsToLogin() {
        // Signs in with the token string "expired-token" paired with a real user. Startup must end
        // on the login screen and clear the stored token.
        Stub.signIn(AuthResponse("expired-token", Stub.newUser("Олег").user))
        ActivityScenario.launch(MainActivity::class.java).use { rule.waitForText("Вход") }
        assertNull(Session(app).token)
    }

    /**
     * The message id combines chatId and body, so each push in a test differs. The body key is
     * left out when null, which exercises the no-body path.
     */
    private fun push(chatId: String, body: String?): RemoteMessage =
        RemoteMessage.Builder("gn@fcm.googleapis.com").setMessageId("m-$chatId-$body")
            .addData("chatId", chatId).addData("title", "Глеб")
            .apply { if (body != null) addData("body", body) }
            .addData("messageId", "m-$chatId-$body").build()

    /**
     * Polls every 50 ms and fails with "timed out" after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
