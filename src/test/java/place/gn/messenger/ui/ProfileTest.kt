/*
 * Drives the profile screen of MainActivity under Robolectric: a new name and avatar colour, a
 * photo uploaded through a faked picker result, an unblock that brings a hidden chat back, and
 * revoking another device. Most tests sign in `me`, recreate the activity and open the profile,
 * then check the outcome both on screen and through the API. Profile changes are read from the
 * user list as `guest` fetches it.
 */
package place.gn.messenger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import place.gn.messenger.MainActivity
import place.gn.messenger.data.E2EE_MEDIA_CAP
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** Profile, blocked users and my devices of a signed-in user, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tag = Stub.newEmail().take(9)
    /**
     * Both users are made when the instance is built, before the rule starts the activity; `guest`
     * is the viewer in seen() and the peer that gets blocked.
     */
    private val me = Stub.newUser("Я $tag")
    private val guest = Stub.newUser("Гость $tag")

    private fun openProfile() {
        Stub.signIn(me)
        rule.activityRule.scenario.recreate()
        rule.waitForText("Профиль")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("Цвет аватара")
    }

    /** This user as another user's list shows it. */
    private fun seen() = runBlocking { api.users(guest.accessToken).single { it.id == me.user.id } }

    @Test fun editsNameAndAvatarColour() {
        openProfile()
        // onNode demands exactly one match, so this relies on the name being the only editable
        // field on the screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("Новое имя $tag")
        // The palette swatches are the only clickable nodes without text in the scrolling column.
        rule.onAllNodes(hasClickAction() and hasParent(hasScrollAction()) and !hasText("", substring = true))[2]
            .performClick()
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Saving reaches the server asynchronously, so poll for up to ten seconds until `guest`
        // sees the new name before checking the colour once.
        rule.waitUntil(10_000) { seen().name == "Новое имя $tag" }
        // The swatch at index 2 was tapped, so the stored colour must be entry 2 of
        // avatarHexPalette.
        assertEquals(avatarHexPalette[2], seen().avatarColor)
    }

    @Test fun uploadedPhotoShowsInTheAvatar() {
        // Bytes from a base64 literal, written to me.png in the app's cache directory so that a
        // file Uri can be handed back as the picked photo.
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==")
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "me.png").apply { writeBytes(png) }
        openProfile()
        rule.onNodeWithText("Фото").performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric records the activity that "Фото" started for a result; answering it with
        // RESULT_OK and the file's Uri gives the app the result a picker would return with that
        // file chosen.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // ChatAvatar draws the downloaded picture, described by the name, in place of the initials.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Я $tag")).fetchSemanticsNodes().isNotEmpty() }
        // For a user's first upload the test expects avatar version "1".
        assertEquals("1", seen().avatarVersion)
    }

    @Test fun blockedPeersChatIsHiddenUntilUnblocked() {
        // Both steps happen on the server before sign-in: a direct chat with `guest`, then `guest`
        // blocked, so the app must open to an empty chat list.
        runBlocking {
            api.createChat(me.accessToken, guest.user.id)
            api.blockUser(me.accessToken, guest.user.id)
        }
        Stub.signIn(me)
        rule.activityRule.scenario.recreate()
        rule.waitForText("Чатов пока нет")
        rule.onNodeWithText("Профиль").performClick()
        // The blocked list in the profile names `guest`.
        rule.waitForText("Гость $tag")
        rule.onNodeWithText("Разблокировать").performScrollTo().performClick()
        rule.waitForText("Список пуст")
        // The API must agree that nothing is blocked any more, not only the screen.
        assertTrue(runBlocking { api.blockedUsers(me.accessToken) }.isEmpty())
        // Back from the profile to the chat list, where the chat with `guest` must show again
        // under the peer's name.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Гость $tag")
    }

    @Test fun revokesAnotherDeviceButNotThisOne() {
        // A second device for `me`, registered directly through the API with the media capability;
        // its id, key and name carry the tag.
        runBlocking { api.registerDeviceKey(me.accessToken, "tablet-$tag", "key-$tag", "Планшет $tag", listOf(E2EE_MEDIA_CAP)) }
        openProfile()
        // App registers this device's key after sign-in.
        rule.waitUntil(10_000) { runBlocking { api.myDevices(me.accessToken) }.size == 2 }
        // Two devices means both the tablet and this device are on the server before the list is
        // opened.
        rule.onNodeWithText("Устройства").performScrollTo().performClick()
        rule.waitForText("это устройство")
        rule.waitForText("Планшет $tag")
        // Exactly one revoke button: the row marked "это устройство" must have none.
        rule.onAllNodesWithText("Отозвать").assertCountEquals(1)
        rule.onNodeWithText("Отозвать").performClick()
        // The confirming button has the same text as the row's, so hasAnyAncestor(isDialog())
        // picks the one inside the dialog.
        rule.onNode(hasText("Отозвать") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Планшет $tag").fetchSemanticsNodes().isEmpty() }
        // After the revocation the API must list exactly one device, and it must not be the
        // tablet.
        assertEquals(listOf(false), runBlocking { api.myDevices(me.accessToken) }.map { it.id == "tablet-$tag" })
    }
}
