/*
 * Drives the chat list of MainActivity under Robolectric to open a direct chat and to build a
 * group, and checks each result on screen and through the API's chat list, read with the signed-in
 * user's token. Each test first signs in a newly made user, recreates the activity and waits for
 * the chat list. Every name it creates carries a short tag.
 */
package place.gn.messenger.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import place.gn.messenger.MainActivity
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** New direct chat and new group, from the chat list, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NewChatTest {
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Nine characters of Stub.newEmail(), put into every name the test creates; JUnit 4 builds a
     * new instance, and so a new tag, for each test method.
     */
    private val tag = Stub.newEmail().take(9)
    private lateinit var me: AuthResponse

    @Before fun openUsers() {
        me = Stub.newUser("Я $tag")
        Stub.signIn(me)
        // The rule started the activity before Stub.signIn ran, so it is recreated to start again
        // with the sign-in; waiting for "Чаты" then holds each test until the chat list is
        // showing.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Чаты")
    }

    // The shared server holds every test's users, so the row may lie below the fold: wait for
    // the list, then scroll to it.
    private fun tapUser(name: String) {
        // onNode fails when no node matches, so wait up to ten seconds for a scrollable list to
        // exist before scrolling it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        rule.onNodeWithText(name).performClick()
    }

    @Test fun startsDirectChatAndLandsInIt() {
        val peer = Stub.newUser("Пётр $tag")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        tapUser(peer.user.name)
        // Reaching "Сообщение" is taken as having landed in the opened chat.
        rule.waitForText("Сообщение")
        val chats = runBlocking { api.chats(me.accessToken) }
        // The new user had no chats before, so the server's list must hold exactly one chat, and
        // its peerId must be the chosen user.
        assertEquals(listOf(peer.user.id), chats.map { it.peerId })
    }

    @Test fun createsGroupOfThreeAndLandsInIt() {
        val a = Stub.newUser("Оля $tag")
        val b = Stub.newUser("Паша $tag")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.onNodeWithText("Новая группа").performClick()
        rule.onNodeWithText("Название группы").performTextInput("Команда $tag")
        tapUser(a.user.name)
        tapUser(b.user.name)
        // The count in the label is the two tapped users only; with the creator the group has
        // three members, as asserted below.
        rule.onNodeWithText("Создать (2)").performClick()
        rule.waitForText("Сообщение")
        // single() also fails if more than one chat was created.
        val group = runBlocking { api.chats(me.accessToken) }.single()
        assertEquals("Команда $tag" to 3, group.title to group.memberCount)
    }

    @Test fun blankTitleIsRefused() {
        val a = Stub.newUser("Рита $tag")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.onNodeWithText("Новая группа").performClick()
        // A title of spaces only is blank, so even with one member picked the button must stay
        // disabled.
        rule.onNodeWithText("Название группы").performTextInput("   ")
        tapUser(a.user.name)
        rule.onNodeWithText("Создать (1)").assertIsNotEnabled()
    }
}
