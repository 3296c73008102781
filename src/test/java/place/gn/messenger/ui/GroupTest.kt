/*
 * Runs a group from its admin's side: adding members, sharing an invite link, joining through a
 * link, renaming, promoting and removing. Before each test the admin creates a group containing
 * Anna; Boris starts outside it. A test switches the device's user by saving a session and
 * recreating the activity, acts through the group screens, and then confirms the result against
 * the server's member list, the chat title or the invite preview.
 */
package place.gn.messenger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import place.gn.messenger.MainActivity
import place.gn.messenger.data.AuthResponse
import place.gn.messenger.data.ChatDto
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** A group run by its admin: adding members, invite links, rename, roles and removal, against the stub. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tag = Stub.newEmail().take(9)
    /**
     * Created when the test instance is constructed, so each test gets three new accounts.
     */
    private val admin = Stub.newUser("Админ $tag")
    private val anna = Stub.newUser("Аня $tag")
    private val boris = Stub.newUser("Боря $tag")
    private lateinit var group: ChatDto

    /**
     * Only the admin and Anna are in the group at first, which is why the invite preview shows two
     * members.
     */
    @Before fun createGroup() {
        group = runBlocking { api.createGroup(admin.accessToken, "Группа $tag", listOf(anna.user.id)) }
    }

    private fun members() = runBlocking { api.members(admin.accessToken, group.id) }

    private fun signIn(who: AuthResponse) {
        Stub.signIn(who)
        rule.activityRule.scenario.recreate()
    }

    private fun openGroupAsAdmin() {
        signIn(admin)
        rule.waitForText("Группа $tag")
        rule.onNodeWithText("Группа $tag").performClick()
        rule.waitForText("Сообщение")
    }

    @Test fun addsMembers() {
        openGroupAsAdmin()
        rule.onNodeWithText("Invite").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Боря $tag")
        rule.waitForText("Боря $tag")
        // The search box also holds the typed name, so the editable node is excluded to click the
        // matching result row.
        rule.onNode(hasText("Боря $tag") and !hasSetTextAction()).performClick()
        // The button's count shows how many users are selected; one is expected here.
        rule.onNodeWithText("Добавить (1)").performClick()
        rule.waitUntil(10_000) { members().any { it.id == boris.user.id } }
    }

    @Test fun sharesAnInviteLink() {
        openGroupAsAdmin()
        rule.onNodeWithText("Invite").performClick()
        rule.onNodeWithText("Пригласить по ссылке").performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var chooser: Intent? = null
        rule.waitUntil(10_000) {
            // Drains the shadow application's queue of started activities until a chooser appears;
            // any other intents taken on the way are discarded.
            chooser = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the share intent in EXTRA_INTENT, and the link is taken as the last
        // space-separated word of the shared text.
        val text = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = Uri.parse(text.substringAfterLast(' '))
        // The link's token opens this group.
        assertEquals(group.id, runBlocking { api.invitePreview(boris.accessToken, link.lastPathSegment!!) }.chatId)
    }

    @Test fun inviteLinkOpensPreviewAndJoins() {
        val url = runBlocking { api.createInvite(admin.accessToken, group.id) }.url
        signIn(boris)
        // Waiting for «Профиль» makes sure Boris's signed-in UI is up before the link arrives.
        rule.waitForText("Профиль")
        // A tapped link reaches the running MainActivity through onNewIntent, as Android delivers it.
        rule.activityRule.scenario.onActivity { activity ->
            val launch = activity.intent
            // onNewIntent is protected on Activity, so it is reached by reflection and invoked on
            // the main thread inside onActivity.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
            activity.intent = launch
        }
        rule.waitForText("Вступить")
        rule.onNodeWithText("Группа $tag").assertExists()
        // Two members: the admin and Anna.
        rule.onNodeWithText("2 участника").assertExists()
        rule.onNodeWithText("Вступить").performClick()
        rule.waitForText("Сообщение")
        // Joining is confirmed on the server as well as by the chat screen opening.
        rule.waitUntil(10_000) { members().any { it.id == boris.user.id } }
    }

    @Test fun renamesPromotesAndRemoves() {
        // Boris is added through the API, so the members screen has three rows.
        runBlocking { api.addMembers(admin.accessToken, group.id, listOf(boris.user.id)) }
        openGroupAsAdmin()
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Members").performClick()
        rule.waitForText("Боря $tag")

        // The members screen's only editable node is expected to be the title field; text
        // replacement clears the old title first.
        rule.onNode(hasSetTextAction()).performTextReplacement("Новое название $tag")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntil(10_000) { runBlocking { api.chat(admin.accessToken, group.id) }.title == "Новое название $tag" }

        // Rows follow the server's order: the admin (no controls), Anna, Boris.
        rule.onAllNodesWithText("Админ")[0].performClick()
        // After the promotion the row's control is expected to read «Снять», which is waited for
        // before the role is checked on the server.
        rule.waitForText("Снять")
        assertEquals("admin", members().single { it.id == anna.user.id }.role)

        // Index 1 is Boris's row and index 0 Anna's; the confirmation dialog also shows «Убрать»,
        // so the second click is limited to the dialog's node.
        rule.onAllNodesWithText("Убрать")[1].performClick()
        rule.onNode(hasText("Убрать") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Боря $tag").fetchSemanticsNodes().isEmpty() }
        // Order matters: after Boris's removal the server lists the admin first, then Anna.
        assertEquals(listOf(admin.user.id, anna.user.id), members().map { it.id })
    }
}
