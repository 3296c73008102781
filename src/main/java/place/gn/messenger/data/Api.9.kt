package place.gn.messenger.data

import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Api(
    private val httpBase: String,
) {
    /**
     * Unknown server fields are ignored. Default values are always encoded, while null fields are
     * left out of requests.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    val client = HttpClient {
        install(ContentNegotiation) {
            // The same Json instance serializes setBody payloads, so requests and decoded replies
            // follow one configuration.
            json(json)
        }
    }

    suspend fun latestVersion(): UpdateInfo {
        val response = client.get("$httpBase/download/version.json")
        // The body is read as text first so it can be decoded either as the success type or as
        // ApiError.
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<UpdateInfo>(raw)
        // A failed request may carry an ApiError body; fall back to the HTTP status otherwise.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        // For example, a 503 with a non-JSON body becomes code "http_503".
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun joinInvite(token: String, inviteToken: String): ChatDto {
        val response = client.post("$httpBase/api/invites/$inviteToken/join") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<ChatDto>(raw)
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun sendMessage(
        token: String?,
        chatId: String,
        body: String,
        replyToId: String? = null,
        attachmentId: String? = null,
        attachment: AttachmentDto? = null,
    ): MessageDto {
        val response = client.post("$httpBase/api/chats/$chatId/messages") {
            contentType(ContentType.Application.Json)
            // With a null token the request carries no Authorization header.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(SendMessageRequest(body = body, replyToId = replyToId, attachmentId = attachmentId, attachment = attachment))
        }
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<MessageDto>(raw)
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun sendEncryptedMessage(
        token: String?,
        chatId: String,
        envelopes: List<EnvelopeDto>,
        replyToId: String? = null,
        senderDeviceId: String?,
        attachmentId: String? = null,
    ): MessageDto {
        val response = client.post("$httpBase/api/chats/$chatId/messages") {
            contentType(ContentType.Application.Json)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(
                SendMessageRequest(
                    body = "", replyToId = replyToId, kind = 1,
                    envelopes = envelopes, senderDeviceId = senderDeviceId, attachmentId = attachmentId,
                )
            )
        }
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<MessageDto>(raw)
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    fun eventStream(token: String, deviceId: String? = null): Flow<WsEvent> = channelFlow {
        val wsBase = httpBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // An empty deviceId is treated as absent, so no deviceId parameter is sent.
        val suffix = deviceId?.takeIf { it.isNotEmpty() }?.let { "&deviceId=${Uri.encode(it)}" } ?: ""
        // The token goes in the query string, so it is URI-encoded like deviceId.
        val url = "$wsBase/ws?token=${Uri.encode(token)}$suffix"
        val ws = okClient.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that fail to decode as WsEvent are dropped silently. trySend never
                    // suspends the socket callback, so an event is also lost when the flow's
                    // buffer is full.
                    runCatching { json.decodeFromString<WsEvent>(text) }.onSuccess { trySend(it) }
                }
            }
        )
        // Keeps the flow open until the collector cancels, then closes the socket with
        // normal-closure code 1000.
        awaitClose { ws.close(1000, null) }
    }
}
