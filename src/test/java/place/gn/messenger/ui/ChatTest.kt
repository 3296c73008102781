/*
 * Exercises the chat screen end to end, with one user signed in on the test device and driving the
 * UI while the others act from code. A Peer is an account with its own Api client and a device key
 * registered when it is constructed. Its read and send go through the screen's own decryptMessages
 * and postContent, so a Peer sees and writes messages as a device running the app would. Each test
 * creates a direct chat or a group, acts on screen or through a Peer, and then waits in real time
 * for the result to show on screen or in another Peer's decrypted history.
 */
package place.gn.messenger.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import place.gn.messenger.MainActivity
import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.data.AttachmentDto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.E2EE_MEDIA_CAP
import place.gn.messenger.data.MessageContent
import place.gn.messenger.data.MessageDto
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText
import place.gn.messenger.ui.screens.decryptMessages
import place.gn.messenger.ui.screens.messageJson
import place.gn.messenger.ui.screens.postContent

/**
 * A user on a device of its own: its identity's key is registered as the app does at sign-in, and
 * it reads and writes through the chat screen's own decrypt and send code.
 */
internal class Peer(name: String) {
    val auth = Stub.newUser(name)
    val api = Stub.api()
    /**
     * The key is registered inside also, so a Peer's device is known to the server before the Peer
     * is used; it advertises E2EE_MEDIA_CAP as its only capability.
     */
    val identity = CryptoStore(RuntimeEnvironment.getApplication()).identity(auth.user.id).also {
        runBlocking { api.registerDeviceKey(auth.accessToken, it.deviceId, it.publicKey, it.name, listOf(E2EE_MEDIA_CAP)) }
    }

    /**
     * One message as a device shows it: text is the decrypted plaintext for encVersion 1 and the
     * plain body otherwise; attachment falls back to one recovered by decryption.
     */
    class Shown(val message: MessageDto, val text: String?, val attachment: AttachmentDto?)

    fun chat(id: String): ChatDto = runBlocking { api.chat(auth.accessToken, id) }

    /** The chat's history as this device sees it. */
    fun read(chatId: String): List<Shown> = runBlocking {
        // History is fetched for this device id, and decryptMessages then fills the two maps keyed
        // by message id; a message with no entry in texts is shown with a null text.
        val list = api.messages(auth.accessToken, chatId, identity.deviceId)
        val texts = mutableStateMapOf<String, String>()
        val files = mutableStateMapOf<String, AttachmentDto>()
        // The maps and the identity are Compose state holders because decryptMessages is the
        // screen's own function and takes them in that form.
        decryptMessages(mutableStateOf(identity), texts, chat(chatId), files, list)
        list.map { Shown(it, if (it.encVersion == 1) texts[it.id] else it.body, it.attachment ?: files[it.id]) }
    }

    fun send(chatId: String, text: String, replyToId: String? = null): MessageDto = runBlocking {
        // The ChatDto is fetched fresh on every send and handed to postContent, so a Peer's
        // message is built along the same path as one sent from the screen.
        postContent(api, auth.accessToken, chat(chatId), messageJson, MessageContent(text), replyToId, identity.deviceId)
    }
}

/** Signs [who] in on the test device and opens the chat titled [title] from the list. */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.openChat(who: Peer, title: String) {
    // The one test device is switched between users by saving a session and recreating the
    // activity. Waiting for the title first makes sure the list has loaded before the click, and
    // the text «Сообщение» is then taken as the sign that the chat screen is open.
    Stub.signIn(who.auth)
    activityRule.scenario.recreate()
    waitForText(title)
    onNodeWithText(title).performClick()
    waitForText("Сообщение")
}

/** The chat screen against the stub server: two or three users, each on a device of its own. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tag = Stub.newEmail().take(9)
    private lateinit var anna: Peer
    private lateinit var boris: Peer

    /**
     * JUnit creates a new test instance for each test, so every test gets new users and chats; the
     * activity is already running by now, and openChat later recreates it.
     */
    @Before fun users() {
        anna = Peer("Аня $tag")
        boris = Peer("Боря $tag")
    }

    private fun direct(): ChatDto = runBlocking { anna.api.createChat(anna.auth.accessToken, boris.auth.user.id) }

    private fun group(vararg others: Peer): ChatDto = runBlocking {
        anna.api.createGroup(anna.auth.accessToken, "Группа $tag", others.map { it.auth.user.id })
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Anna types on screen, and Boris reads the message through his own device's decryption.
     */
    @Test fun sentTextReachesPeerDecryptedWhileServerHoldsEnvelopes() {
        val chat = direct()
        assertTrue(chat.e2ee)
        rule.openChat(anna, boris.auth.user.name)
        rule.onNode(hasSetTextAction()).performTextInput("Тайный привет")
        rule.onNodeWithContentDescription("Отправить").performClick()
        rule.waitUntil(10_000) { boris.read(chat.id).isNotEmpty() }
        val shown = boris.read(chat.id).single()
        assertEquals("Тайный привет", shown.text)
        // Body and encVersion are compared as one pair: the server holds an empty body with
        // version 1, so the text exists only in the encrypted envelope.
        assertEquals("" to 1, shown.message.body to shown.message.encVersion)
        // The send names this device, which the server then counts as seen.
        val device = runBlocking { anna.api.myDevices(anna.auth.accessToken) }.single { it.id == anna.identity.deviceId }
        // lastSeenAt must equal the message's createdAt, meaning the server stamped the device at
        // the same moment it stored the message.
        assertEquals(shown.message.createdAt, device.lastSeenAt)
    }

    @Test fun peerRepliesToADecryptedMessage() {
        val chat = direct()
        val question = anna.send(chat.id, "Как дела?")
        rule.openChat(boris, anna.auth.user.name)
        rule.waitForText("Как дела?")
        // The long press must bring up the control described as «Не отвечать»; the reply typed
        // next is then expected to carry the question's id.
        rule.onNodeWithText("Как дела?").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Не отвечать").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Хорошо")
        rule.onNodeWithContentDescription("Отправить").performClick()
        // Two messages are expected: the question and Boris's reply.
        rule.waitUntil(10_000) { anna.read(chat.id).size == 2 }
        val reply = anna.read(chat.id).last()
        assertEquals("Хорошо" to question.id, reply.text to reply.message.replyToId)
    }

    @Test fun replyTypingAndReadReceiptArriveLive() {
        val chat = direct()
        val question = anna.send(chat.id, "Ты тут?")
        rule.openChat(anna, boris.auth.user.name)
        // waitForText matches whole text by default, so «✓» matches only a single mark and cannot
        // be satisfied by «✓✓»; typing and the read receipt from Boris must then arrive without a
        // reload.
        rule.waitForText("✓")
        runBlocking { boris.api.typing(boris.auth.accessToken, chat.id) }
        rule.waitForText("${boris.auth.user.name} печатает…")
        runBlocking { boris.api.markRead(boris.auth.accessToken, chat.id) }
        rule.waitForText("✓✓")
        boris.send(chat.id, "Да, тут", question.id)
        rule.waitForText("Да, тут")
        // The reply carries its quote: the question shows twice, on its own and above the answer.
        assertEquals(2, rule.onAllNodesWithText("Ты тут?").fetchSemanticsNodes().size)
    }

    @Test fun groupOfThreeExchangesMessages() {
        val vera = Peer("Вера $tag")
        val chat = group(boris, vera)
        rule.openChat(anna, "Группа $tag")
        rule.onNode(hasSetTextAction()).performTextInput("Всем привет")
        rule.onNodeWithContentDescription("Отправить").performClick()
        // Waiting until Anna's message has landed, and sending the two replies one after another,
        // fixes the order that the final assertion expects.
        rule.waitUntil(10_000) { boris.read(chat.id).isNotEmpty() }
        boris.send(chat.id, "Привет от Бори")
        vera.send(chat.id, "Привет от Веры")
        rule.waitForText("Привет от Бори")
        rule.waitForText("Привет от Веры")
        assertEquals(listOf("Всем привет", "Привет от Бори", "Привет от Веры"), vera.read(chat.id).map { it.text })
    }

    @Test fun leavingTheGroupReturnsToTheList() {
        val chat = group(boris)
        rule.openChat(anna, "Группа $tag")
        menu("Leave group")
        rule.onNodeWithText("Leave").performClick()
        rule.waitForText("Чаты")
        // Checked on the server: after leaving, the group is no longer in Anna's own chat list.
        assertTrue(runBlocking { anna.api.chats(anna.auth.accessToken) }.none { it.id == chat.id })
    }

    @Test fun blockThenReportThePeer() {
        direct()
        rule.openChat(anna, boris.auth.user.name)
        menu("Block")
        // Nothing on screen confirms the block, so the server's blocked list is polled instead.
        rule.waitUntil(10_000) {
            runBlocking { anna.api.blockedUsers(anna.auth.accessToken) }.any { it.id == boris.auth.user.id }
        }
        menu("Report")
        rule.onNodeWithText("Причина").performTextInput("Спам")
        rule.onNodeWithText("Отправить").performClick()
        // reportReasons reads the stub server's record of reports, and equality with a one-item
        // list means exactly one report with this reason.
        rule.waitUntil(10_000) { Stub.server.reportReasons(boris.auth.user.id) == listOf("Спам") }
    }
}
