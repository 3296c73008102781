package place.gn.messenger.ui

import androidx.compose.ui.graphics.Color
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import place.gn.messenger.data.ApiException

class UserMessageTest {
    @Test fun userMessageByKindOfError() {
        assertEquals("Нет доступа.", userMessage(ApiException("forbidden", "Нет доступа.")))
        val offline = "Нет соединения с сервером. Проверьте интернет."
        assertEquals(offline, UnknownHostException("messenger.example").userMessage())
        assertEquals(offline, userMessage(SocketTimeoutException()))
        assertEquals("Что-то пошло не так. Попробуйте ещё раз.", IllegalStateException("boom").userMessage())
    }

    @Test fun parseAvatarColorReadsRgbHexOnly() {
        assertEquals(Color(0xFF4FC3F7), parseAvatarColor("#4FC3F7"))
        assertEquals(Color(0xFF4FC3F7), parseAvatarColor("4fc3f7"))
        assertNull(parseAvatarColor("#-12345"))
        assertNull(parseAvatarColor("#4FC3F"))
        assertNull(parseAvatarColor(null))
    }
}
