package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Wraps the HTTP calls to the messenger server.
class Api(
    private val baseUrl: String,
) {
    private val httpBase = baseUrl.trimEnd('/')
    private val json = Json {
        encodeDefaults = true
        // Any JSON field the DTOs don't declare makes decoding throw. This covers both success and
        // error bodies, so an error body with extra fields falls back to the status code.
        ignoreUnknownKeys = false
        // Null properties are left out of request bodies instead of being sent as null.
        explicitNulls = false
    }

    private val client = HttpClient()

    suspend fun createChat(token: String?, peerId: String): ChatDto {
        val response = client.post("$httpBase/api/chats") {
            contentType(ContentType.Application.Json)
            // With a null token the request goes out with no Authorization header at all.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }

            setBody(CreateChatRequest(peerId))
        }
        // The body is read once, before the status check, because both the success and the error
        // path need the text.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            // A 2xx body that doesn't match ChatDto throws the serialization exception, not
            // ApiException.
            return json.decodeFromString<ChatDto>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be read.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        // For example, a 502 with an HTML body yields the code "http_502".
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun createGroup(token: String?, title: String, memberIds: List<String>): ChatDto {
        val response = client.post("${httpBase}/api/chats/group") {
            contentType(ContentType.Application.Json)
            // As in createChat, a null token omits the header.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }

            setBody(CreateGroupRequest(title = title, memberIds = memberIds))
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<ChatDto>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be read.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun users(token: String): List<UserSummaryDto> {
        val response = client.get("$httpBase/api/users") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<List<UserSummaryDto>>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be read.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun chats(token: String): List<ChatDto> {
        val response = client.get("$httpBase/api/chats") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<List<ChatDto>>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be read.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    suspend fun chat(token: String, chatId: String): ChatDto {
        val response = client.get("$httpBase/api/chats/$chatId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<ChatDto>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be read.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }
}
