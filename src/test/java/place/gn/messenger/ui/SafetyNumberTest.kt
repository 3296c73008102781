/*
 * Runs one flow through the safety number screen of a direct chat. Аня gets a device key with the
 * media capability, and a chat with `me` is created, both through the API. The screen is then
 * opened from the chat, its code is compared with the API's formatted number, copied to the
 * clipboard, marked verified and unmarked. number() asks the server again after each step, so
 * every assertion reads the state that the UI action left behind.
 */
package place.gn.messenger.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import place.gn.messenger.MainActivity
import place.gn.messenger.data.E2EE_MEDIA_CAP
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** The safety number of an end-to-end encrypted direct chat, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SafetyNumberTest {
    private val api = Stub.api()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsCopiesVerifiesAndUnverifies() {
        val tag = Stub.newEmail().take(9)
        val me = Stub.newUser("Я $tag")
        val anna = Stub.newUser("Аня $tag")
        val chatId = runBlocking {
            api.registerDeviceKey(anna.accessToken, "phone-$tag", "key-$tag", "Телефон Ани", listOf(E2EE_MEDIA_CAP))
            api.createChat(me.accessToken, anna.user.id).id
        }
        // Each call is a new API request with `me`'s token, so it never returns an earlier answer.
        fun number() = runBlocking { api.safetyNumber(me.accessToken, chatId) }
        Stub.signIn(me)
        rule.activityRule.scenario.recreate()
        // The chat is end-to-end encrypted once App has registered this device's key too.
        rule.waitUntil(10_000) { number().e2ee }
        rule.waitForText("Аня $tag")
        rule.onNodeWithText("Аня $tag").performClick()
        rule.onNodeWithContentDescription("Verify safety number").performClick()
        rule.waitForText("Скопировать код")
        // onNodeWithText matches a node's whole text, so the first five characters of formatted
        // must be shown as a text of their own; the !! throws if formatted is null.
        rule.onNodeWithText(number().formatted!!.substring(0, 5)).assertExists()

        rule.onNodeWithText("Скопировать код").performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold the number field, not formatted.
        assertEquals(number().number, clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("Отметить как проверенное").performClick()
        rule.waitForText("Сбросить проверку")
        // verified is read with `me`'s token, so this is `me`'s mark on the chat.
        assertEquals(true, number().verified)

        rule.onNodeWithText("Сбросить проверку").performClick()
        rule.waitForText("Отметить как проверенное")
        assertEquals(false, number().verified)
        // Of the devices listed, this one is marked as such.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("это устройство", substring = true))
    }
}
