/*
 * Sends a photo, a file and voice messages from Anna's chat screen and checks what Boris receives.
 * Before each test the FileProvider root cache is cleared, two Peers and a direct chat are
 * created, and Anna's chat is opened. After sending, Boris takes over the same device with the
 * media cache emptied, opens the chat, and the bytes he is handed are compared with Anna's. The
 * system picker, outgoing intents, recorder and media player are Robolectric shadows: picker
 * requests are answered by hand, the test writes the voice file itself, and the player's loading
 * is held by a latch.
 */
package place.gn.messenger.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import place.gn.messenger.MainActivity
import place.gn.messenger.data.ChatDto
import place.gn.messenger.media.MediaCache
import place.gn.messenger.testing.Stub
import place.gn.messenger.testing.waitForText

/** Photos, files and voice messages from one user's screen to another's, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app = RuntimeEnvironment.getApplication()
    private val tag = Stub.newEmail().take(9)
    private lateinit var anna: Peer
    private lateinit var boris: Peer
    private lateinit var chat: ChatDto

    @Before fun annaOpensChatWithBoris() {
        // FileProvider keeps its roots in a static cache, which still holds an earlier test's data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        anna = Peer("Аня $tag")
        boris = Peer("Боря $tag")
        chat = runBlocking { anna.api.createChat(anna.auth.accessToken, boris.auth.user.id) }
        rule.openChat(anna, boris.auth.user.name)
    }

    /** Boris takes over the (shared) test device, with none of Anna's cached plaintext left behind. */
    private fun borisOpensTheChat() {
        // Waiting until Boris's decrypted history shows an attachment ensures the upload finished
        // before the device changes users; clearing the cache forces his screen to fetch and
        // decrypt the file again.
        rule.waitUntil(10_000) { boris.read(chat.id).any { it.attachment != null } }
        MediaCache(app).clear()
        rule.openChat(boris, anna.auth.user.name)
    }

    /** Picks [file] through the attachment menu's [item], answering the system picker. */
    private fun pick(item: String, file: File) {
        rule.onNodeWithContentDescription("Вложение").performClick()
        rule.onNodeWithText(item).performClick()
        val activity = shadowOf(rule.activity)
        // Drains the activity's queue of requests for a result until the content picker request,
        // then answers it with a file URI as the picker would.
        val request = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Bytes of the file the ACTION_VIEW intent hands to another app. */
    private fun openedBytes(): ByteArray {
        var view: Intent? = null
        rule.waitUntil(10_000) {
            // Drains the shadow application's started activities until one is a view intent for
            // the opened attachment.
            view = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            view != null
        }
        // The bytes are read through the content resolver, so the URI the app hands out must
        // resolve; this is why the FileProvider cache is cleared before each test.
        return app.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() }
    }

    @Test fun photoArrivesAsThumbnailAndOpens() {
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==")
        // The bytes are written to a file in the cache folder and then picked as a file URI.
        pick("Фото", File(app.cacheDir, "photo.png").apply { writeBytes(png) })
        borisOpensTheChat()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription("Фото").performClick()
        // Boris's opened photo must match the sent bytes exactly, not a thumbnail of them.
        assertArrayEquals(png, openedBytes())
    }

    @Test fun fileDownloadsAndOpens() {
        val text = "Список покупок: хлеб, молоко".toByteArray()
        pick("Файл", File(app.cacheDir, "list.txt").apply { writeBytes(text) })
        borisOpensTheChat()
        rule.waitForText("list.txt")
        rule.onNodeWithText("list.txt").performClick()
        assertArrayEquals(text, openedBytes())
    }

    @Test fun voiceMessageIsRecordedSentAndPlayed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 3000 bytes cycling through 0 to 250, so for example index 251 holds 0 again, giving a
        // pattern that a truncated or reordered copy would not match.
        val clip = ByteArray(3000) { (it % 251).toByte() }
        val mic = rule.onNodeWithContentDescription("Голосовое")
        // Holding the mic down starts recording, shown by a text containing «Запись».
        mic.performTouchInput { down(center) }
        rule.waitForText("Запись", substring = true)
        // The shadow recorder writes nothing, so the test puts the "recorded" sound in its file.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("voice-") }.writeBytes(clip)
        mic.performTouchInput { up() }
        borisOpensTheChat()
        // The voice clip must be the chat's only message.
        val voice = boris.read(chat.id).single().attachment!!
        assertEquals("voice", voice.kind)
        var players = 0
        val loading = CountDownLatch(1)
        // The provider counts the players that load a source and blocks until the latch opens,
        // keeping the first player loading while the second tap arrives; MediaInfo gives a 2000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> players++; loading.await(); ShadowMediaPlayer.MediaInfo(2_000, 0) }
        // A second tap while the first is still loading starts no second player.
        rule.onNodeWithContentDescription("Слушать").performTouchInput { click(); click() }
        // Releases the held load so playback can begin and the «Пауза» control appears.
        loading.countDown()
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasContentDescription("Пауза")).fetchSemanticsNodes().isNotEmpty()
        }
        // The clip Boris fetched through the cache must equal the bytes written in place of the
        // recording.
        assertArrayEquals(clip, runBlocking { MediaCache(app).get(boris.api, boris.auth.accessToken, voice) }.readBytes())
        // Two taps, but only one player loaded a source.
        assertEquals(1, players)
    }

    @Test fun voicePressSlidOffSendsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = rule.onNodeWithContentDescription("Голосовое")
        mic.performTouchInput { down(center) }
        rule.waitForText("Запись", substring = true)
        val recorded = app.cacheDir.listFiles()!!.single { it.name.startsWith("voice-") }.apply { writeBytes(ByteArray(3000) { 1 }) }
        // The pointer slides a full width to the left before it lifts, which is expected to cancel
        // the clip.
        mic.performTouchInput { moveTo(Offset(-width.toFloat(), centerY)); up() }
        rule.waitUntil(10_000) { !recorded.exists() }   // a sent clip is deleted only after it is posted
        // Anna's history stays empty, so nothing was posted.
        assertEquals(0, anna.read(chat.id).size)
    }

    @Test fun failedRecordingsErrorGoesWithTheNextSend() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = rule.onNodeWithContentDescription("Голосовое")
        mic.performTouchInput { down(center) }
        rule.waitForText("Запись", substring = true)
        mic.performTouchInput { up() }   // the shadow recorder wrote nothing
        // An empty recording leads to this error message.
        rule.waitForText("Запись не получилась.")
        rule.onNode(hasSetTextAction()).performTextInput("Текстом")
        rule.onNodeWithContentDescription("Отправить").performClick()
        // The error must disappear once the next message is sent, and the typed text must then
        // show.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Запись не получилась.")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Текстом")
    }
}
