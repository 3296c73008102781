package place.gn.messenger.data

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Api against a small local server that answers as the real one would, frames included. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Ten bytes, so offsets and lengths are easy to check.
     */
    private val content = "0123456789".toByteArray()
    private var range: String? = null
    private var wsQuery: Pair<String?, String?>? = null

    /**
     * The first six frames must come out in order, as the expected list in
     * eventStreamRoutesFramesThroughReader shows; the last five must yield no event.
     */
    private val frames = listOf(
        """{"type":"presence","userId":"u1","online":true}""",
        """{"type":"chat_updated","chatId":"c1","title":"Группа","memberCount":3}""",
        """{"type":"typing","chatId":"c1","userId":"u1","name":"Аня"}""",
        """{"type":"read","chatId":"c1","userId":"u2","readAt":"2025-01-01T10:00:00Z"}""",
        """{"type":"removed","chatId":"c1","userId":"u3"}""",
        """{"id":"m1","chatId":"c1","senderId":"u1","senderName":"Аня","body":"привет","createdAt":"2025-01-01T10:00:00Z"}""",
        // Dropped: an incomplete control event, an unknown type, an untagged frame that is no
        // message, a JSON array and no JSON at all.
        """{"type":"typing","chatId":"c1","userId":"u1"}""",
        """{"type":"call","chatId":"c1"}""",
        """{"id":"m2"}""",
        """[1]""",
        "ping",
    )

    /**
     * Port 0 lets the system pick a free port. JUnit creates a new instance for each test, so each
     * test starts its own server here.
     */
    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            get("/api/chats/{id}/members") {
                if (call.parameters["id"] == "c1") {
                    // c1 answers 403 with a JSON body that Api should turn into code and message.
                    call.respondText("""{"code":"forbidden","message":"Нет доступа."}""",
                        ContentType.Application.Json, HttpStatusCode.Forbidden)
                } else {
                    // Any other id answers 502 with HTML, which carries no code.
                    call.respondText("<html>Bad Gateway</html>", ContentType.Text.Html, HttpStatusCode.BadGateway)
                }
            }
            post("/api/chats/{id}/read") {
                call.respondText("""{"code":"unauthorized","message":"Войдите снова."}""",
                    ContentType.Application.Json, HttpStatusCode.Unauthorized)
            }
            get("/api/files/{id}") {
                range = call.request.header(HttpHeaders.Range)
                // "bytes=4-" parses to 4; without the header from is null.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                // Only file "ranged" honours Range; the other answers 200 with the whole file.
                if (from != null && call.parameters["id"] == "ranged") {
                    // For from = 4 this sends "456789", six bytes, with status 206.
                    call.respondBytes(content.copyOfRange(from, content.size), status = HttpStatusCode.PartialContent)
                } else {
                    call.respondBytes(content)
                }
            }
            webSocket("/ws") {
                // Stores the query values as the server decoded them.
                wsQuery = call.request.queryParameters["token"] to call.request.queryParameters["deviceId"]
                frames.forEach { send(Frame.Text(it)) }
                // Closing ends the event flow, so toList returns.
                close()
            }
        }
    }.start()

    /**
     * The port is read after start, since it is only known once the connector is bound.
     */
    private val api = Api("http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port })

    /**
     * Zero grace period and zero timeout, so the server stops at once.
     */
    @After fun stop() = server.stop(0, 0)

    @Test fun errorBodyBecomesApiExceptionElseHttpStatus() {
        val forbidden = assertThrows(ApiException::class.java) { runBlocking { api.members("t", "c1") } }
        assertEquals("forbidden" to "Нет доступа.", forbidden.code to forbidden.message)
        val html = assertThrows(ApiException::class.java) { runBlocking { api.members("t", "c2") } }
        // The HTML body cannot be parsed, so the code falls back to "http_" plus the status.
        assertEquals("http_502" to "Сервер вернул 502.", html.code to html.message)
        // The shared postNoBody path follows the same rule.
        val lost = assertThrows(ApiException::class.java) { runBlocking { api.markRead("t", "c1") } }
        assertEquals("unauthorized", lost.code)
    }

    @Test fun downloadResumesWithRangeAndRestartsOnWholeFile() {
        val part = File.createTempFile("part", ".bin").apply { deleteOnExit(); writeBytes(content.copyOf(4)) }
        var last = 0L to 0L
        // part holds 4 bytes, so the request sends "bytes=4-"; the server sends 6 more, for 10 in
        // all, and the last progress call reports 10 of 10.
        val n = runBlocking { api.downloadFileResumable("t", "ranged", part) { got, total -> last = got to total } }
        assertEquals("bytes=4-", range)
        assertEquals(10L, n)
        assertEquals(10L to 10L, last)
        assertArrayEquals(content, part.readBytes())
        // A 200 answer to a Range request replaces the partial file instead of appending to it.
        part.writeBytes("xxxx".toByteArray())
        // "plain" ignores Range and answers 200 with all 10 bytes; the result equals content, so
        // "xxxx" is gone.
        assertEquals(10L, runBlocking { api.downloadFileResumable("t", "plain", part) })
        assertArrayEquals(content, part.readBytes())
    }

    @Test fun eventStreamRoutesFramesThroughReader() {
        // A token with a space and a device id with a slash test the URI encoding. withTimeout
        // stops the test if the flow never ends.
        val events = runBlocking { withTimeout(10_000) { api.eventStream("t 1", "d/1").toList() } }
        assertEquals(
            listOf(
                WsEvent.Presence("u1", true, null),
                WsEvent.ChatUpdated("c1", "Группа", 3),
                WsEvent.Typing("c1", "u1", "Аня"),
                WsEvent.Read("c1", "u2", "2025-01-01T10:00:00Z"),
                WsEvent.Removed("c1", "u3"),
                WsEvent.Message(MessageDto("m1", "c1", "u1", "Аня", "привет", "2025-01-01T10:00:00Z")),
            ),
            events,
        )
        // Token and device id reach the server intact, URI-encoded on the way.
        assertEquals("t 1" to "d/1", wsQuery)
    }
}
