/*
 * Seeds two direct chats for a new user, each holding one message sent by the other side, signs
 * that user in on the device and waits for the list. The tests then check both rows, an update
 * arriving live, and opening a chat by tapping its row.
 */
package place.gn.messenger.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import place.gn.messenger.MainActivity
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** The chat list of a signed-in user with two direct chats, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * Created before the rule launches the activity, so the app's Api() already points at the
     * stub.
     */
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tag = Stub.newEmail().take(9)
    private lateinit var anna: AuthResponse
    private lateinit var chatWithAnna: String

    @Before fun openList() {
        val me = Stub.newUser("Я $tag")
        anna = Stub.newUser("Аня $tag")
        val boris = Stub.newUser("Борис $tag")
        runBlocking {
            // The signed-in user creates both chats, but the other side writes in each, so every
            // row's last message comes from the peer.
            chatWithAnna = api.createChat(me.accessToken, anna.user.id).id
            api.sendMessage(anna.accessToken, chatWithAnna, "Привет от Ани $tag")
            val second = api.createChat(me.accessToken, boris.user.id).id
            api.sendMessage(boris.accessToken, second, "Привет от Бориса $tag")
        }
        Stub.signIn(me)
        rule.activityRule.scenario.recreate()
        // Only Anna's message is waited for; showsBothChatsWithLastMessages then expects Boris's
        // row to have arrived in the same load.
        rule.waitForText("Привет от Ани $tag")
    }

    @Test fun showsBothChatsWithLastMessages() {
        rule.onNodeWithText("Привет от Бориса $tag").assertExists()
        rule.onNodeWithText("Борис $tag").assertExists()
        rule.onNodeWithText("Аня $tag").assertExists()
    }

    @Test fun anotherUsersMessageUpdatesTheListLive() {
        // Anna's view shows the peer online once the list's socket is open.
        rule.waitUntil(10_000) { runBlocking { api.chats(anna.accessToken).single().peerOnline } }
        // With the list's live connection open, this message must appear without the screen being
        // reloaded.
        runBlocking { api.sendMessage(anna.accessToken, chatWithAnna, "Ещё одно $tag") }
        rule.waitForText("Ещё одно $tag")
    }

    @Test fun tapOpensTheChat() {
        rule.onNodeWithText("Аня $tag").performClick()
        rule.waitForText("Сообщение")
    }
}
