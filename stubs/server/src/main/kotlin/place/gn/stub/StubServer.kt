// A stand-in for the real messenger server, which can't be had here: a small working
// replacement that keeps everything in memory and answers every path, body and error code the
// app's data/Api.kt and its screens use, plus the /ws event stream. The e-mail is a stand-in
// too: confirmation codes go to mailLog and stdout ("To: <email> code: <6 digits>").
//
// Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args="8080"
// (port from the first argument, else the system property gn.stub.port, else 8080). Invite links
// are built on gn.stub.publicBase (default https://messenger.example, the host the app's manifest
// receives). Tests: StubServer.start() on a free port, then point gn.baseUrl at baseUrl.
package place.gn.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.util.Collections

/** The stand-in server, listening on 127.0.0.1. */
class StubServer private constructor(
    private val server: EmbeddedServer<*, *>,
    val port: Int,
    private val mails: MutableList<String>,
    private val store: Store,
) {
    val baseUrl: String = "http://127.0.0.1:$port"

    /** Every mail sent so far, oldest first: "To: <email> code: <6 digits>". A copy, safe to read from any thread. */
    val mailLog: List<String> get() = synchronized(mails) { mails.toList() }

    fun stop() = server.stop(100, 1_000)

    /** Push tokens the user has registered: the server keeps them, no API call reads them back. */
    fun pushTokens(userId: String): Set<String> = store.pushTokensOf(userId)

    /** Reasons of the reports filed against a user, kept in memory like the rest. */
    fun reportReasons(targetUserId: String): List<String> = store.reportReasons(targetUserId)

    companion object {
        /** Starts a fresh, empty server; port 0 takes a free one (see [port]). */
        fun start(port: Int = 0): StubServer {
            val mails = Collections.synchronizedList(mutableListOf<String>())
            val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
            val publicBase = (System.getProperty("gn.stub.publicBase") ?: "https://messenger.example").trimEnd('/')
            val store = Store(publicBase, json) { email, code ->
                val line = "To: $email code: $code"
                mails += line
                println(line)
            }
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(store, json) }
                .start(wait = false)
            val actual = runBlocking { server.engine.resolvedConnectors().first().port }
            return StubServer(server, actual, mails, store)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("gn.stub.port")?.toIntOrNull() ?: 8080
    val server = StubServer.start(port)
    println("Stand-in messenger server at ${server.baseUrl}")
    Thread.currentThread().join()
}

/** Runs [block]; a [Fail] it throws becomes the error body {"code","message"} with its status. */
private suspend inline fun ApplicationCall.guard(block: () -> Unit) {
    try {
        block()
    } catch (f: Fail) {
        respond(f.status, ApiError(f.code, f.message ?: ""))
    }
}

private suspend inline fun <reified T : Any> ApplicationCall.reply(block: () -> T) = guard { respond(block()) }

private suspend inline fun <reified T : Any> ApplicationCall.body(): T = try {
    receive<T>()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    throw Fail(HttpStatusCode.BadRequest, "bad_request", "Неверный формат запроса.")
}

private fun ApplicationCall.param(name: String): String = parameters[name]!!

private fun Application.stubModule(store: Store, json: Json) {
    install(WebSockets)
    install(ContentNegotiation) { json(json) }
    // The signed-in user's id, or Fail("unauthorized").
    fun ApplicationCall.me(): String = store.auth(request.headers[HttpHeaders.Authorization])
    fun ApplicationCall.deviceId(): String? = request.queryParameters["deviceId"]?.takeIf { it.isNotEmpty() }

    routing {
        route("/api/auth") {
            post("/register") { call.reply { store.register(call.body()) } }
            post("/resend") { call.reply { store.resend(call.body()) } }
            post("/verify") { call.reply { store.verify(call.body()) } }
            post("/login") { call.reply { store.login(call.body()) } }
        }

        get("/api/users") { call.reply { store.users(call.me()) } }
        get("/api/users/{id}/avatar") {
            call.guard {
                call.me()
                call.respondBytes(store.avatar(call.param("id")), ContentType.Image.JPEG)
            }
        }

        route("/api/me") {
            patch { call.reply { store.updateProfile(call.me(), call.body()) } }
            post("/avatar") { call.reply { store.uploadAvatar(call.me(), call.receiveChannel().toByteArray()) } }
            get("/devices") { call.reply { store.myDevices(call.me()) } }
            delete("/devices/{deviceId}") { call.reply { store.revokeDevice(call.me(), call.param("deviceId")) } }
            get("/blocks") { call.reply { store.blocked(call.me()) } }
            post("/blocks") { call.reply { store.block(call.me(), call.body()) } }
            delete("/blocks/{userId}") { call.reply { store.unblock(call.me(), call.param("userId")) } }
        }
        post("/api/reports") { call.reply { store.report(call.me(), call.body()) } }

        route("/api/devices") {
            post { call.reply { store.pushToken(call.me(), call.body(), add = true) } }
            post("/unregister") { call.reply { store.pushToken(call.me(), call.body(), add = false) } }
            post("/keys") { call.reply { store.registerKey(call.me(), call.body()) } }
        }

        route("/api/chats") {
            get { call.reply { store.chats(call.me()) } }
            post { call.reply { store.createDirect(call.me(), call.body()) } }
            post("/group") { call.reply { store.createGroup(call.me(), call.body()) } }
            route("/{id}") {
                get { call.reply { store.chat(call.me(), call.param("id")) } }
                patch { call.reply { store.rename(call.me(), call.param("id"), call.body()) } }
                get("/members") { call.reply { store.members(call.me(), call.param("id")) } }
                post("/members") { call.reply { store.addMembers(call.me(), call.param("id"), call.body()) } }
                post("/members/{userId}/role") {
                    call.reply { store.setRole(call.me(), call.param("id"), call.param("userId"), call.body()) }
                }
                delete("/members/{userId}") { call.reply { store.removeMember(call.me(), call.param("id"), call.param("userId")) } }
                post("/leave") { call.reply { store.leave(call.me(), call.param("id")) } }
                post("/read") { call.reply { store.markRead(call.me(), call.param("id")) } }
                post("/typing") { call.reply { store.typing(call.me(), call.param("id")) } }
                post("/invite") { call.reply { store.createInvite(call.me(), call.param("id")) } }
                get("/messages") { call.reply { store.messages(call.me(), call.param("id"), call.deviceId()) } }
                post("/messages") { call.reply { store.send(call.me(), call.param("id"), call.body()) } }
                get("/last-message") { call.reply { store.lastMessage(call.me(), call.param("id"), call.deviceId()) } }
                get("/e2ee") { call.reply { store.e2eeInfo(call.me(), call.param("id")) } }
                get("/safety-number") { call.reply { store.safetyNumber(call.me(), call.param("id")) } }
                post("/safety-number/verify") { call.reply { store.setVerified(call.me(), call.param("id"), true) } }
                delete("/safety-number/verify") { call.reply { store.setVerified(call.me(), call.param("id"), false) } }
            }
        }

        get("/api/invites/{token}") { call.reply { store.invitePreview(call.me(), call.param("token")) } }
        post("/api/invites/{token}/join") { call.reply { store.joinInvite(call.me(), call.param("token")) } }

        post("/api/files") {
            call.reply {
                call.me()
                store.upload(call.receiveChannel().toByteArray())
            }
        }
        // "Range: bytes=N-" (what Api.downloadFileResumable sends) gets 206 with the remainder.
        get("/api/files/{id}") {
            call.guard {
                call.me()
                val bytes = store.file(call.param("id"))
                call.response.header(HttpHeaders.AcceptRanges, "bytes")
                val range = call.request.headers[HttpHeaders.Range]?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
                if (range == null) {
                    call.respondBytes(bytes, ContentType.Application.OctetStream)
                    return@guard
                }
                val start = range.groupValues[1].toLong()
                val end = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
                if (start > end) {
                    call.response.header(HttpHeaders.ContentRange, "bytes */${bytes.size}")
                    throw Fail(HttpStatusCode.RequestedRangeNotSatisfiable, "bad_request", "Неверный диапазон.")
                }
                call.response.header(HttpHeaders.ContentRange, "bytes $start-$end/${bytes.size}")
                call.respondBytes(bytes.copyOfRange(start.toInt(), end.toInt() + 1), ContentType.Application.OctetStream,
                    HttpStatusCode.PartialContent)
            }
        }

        // Api.latestVersion; the numbers can be set to make the app see an update.
        get("/download/version.json") {
            call.respond(UpdateInfo(
                versionCode = System.getProperty("gn.stub.versionCode")?.toIntOrNull() ?: 1,
                versionName = System.getProperty("gn.stub.versionName") ?: "1.0",
                url = "${store.publicBase}/download/app.apk",
            ))
        }

        // /ws?token=...&deviceId=...: server-to-client frames only; anything the client sends is ignored.
        webSocket("/ws") {
            val conn = store.connect(call.request.queryParameters["token"], call.deviceId())
            if (conn == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                return@webSocket
            }
            val pump = launch { for (text in conn.out) send(Frame.Text(text)) }
            try {
                for (frame in incoming) { /* nothing the client says changes state */ }
            } finally {
                pump.cancel()
                store.disconnect(conn)
            }
        }
    }
}
