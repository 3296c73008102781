package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onUpload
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
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Api(
    /** HTTP-база сервера. */
    private val httpBase: String,
) {
    /**
     * Unknown keys are ignored, so extra fields in server responses do not fail decoding.
     */
    @PublishedApi internal val json = Json { ignoreUnknownKeys = true }

    @PublishedApi internal val client = HttpClient {
        // ContentNegotiation uses the same Json instance, so request bodies follow the same
        // settings.
        install(ContentNegotiation) { json(json) }
    }

    suspend fun lastMessage(token: String, chatId: String, deviceId: String? = null): List<MessageDto> {
        // A null deviceId adds no query; "d1" gives "?deviceId=d1".
        val q = deviceId?.let { "?deviceId=$it" }.orEmpty()
        val resp = client.get("$httpBase/api/chats/$chatId/last-message$q") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // The body is read before the status check so that error responses can still be decoded.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            // An error body that is not a valid ApiError falls back to code "http_<status>", e.g.
            // "http_404", so callers always get an ApiException.
            val e = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        // The response is decoded as a JSON array of messages, not a single object.
        return json.decodeFromString(ListSerializer(MessageDto.serializer()), text)
    }

    /** Сведения о chat-wide E2EE чата. */
    suspend fun e2eeInfo(token: String, chatId: String): E2eeInfoDto {
        val resp = client.get("$httpBase/api/chats/$chatId/e2ee") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val e = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(E2eeInfoDto.serializer(), body)
    }

    /** Регистрация публичного ключа устройства. */
    suspend fun registerDeviceKey(
        token: String?,
        deviceId: String,
        publicKey: String,
        name: String,
        caps: List<String> = emptyList(),
    ): OkResponse {
        val resp = client.post("$httpBase/api/devices/keys") {
            contentType(ContentType.Application.Json)
            // Bearer опционален.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(DeviceKeyRequest(deviceId, publicKey, name, caps))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val e = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString<OkResponse>(body)
    }

    /** POST /api/files. */
    suspend fun uploadFile(
        token: String,
        bytes: ByteArray,
        onProgress: (Float) -> Unit = {},
    ): FileDto {
        // Progress is reported only when the total is known and positive. 512 of 2048 bytes
        // reports 0.25.
        val resp = client.post("$httpBase/api/files") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
            // Доля отправленных байт от общего размера тела.
            onUpload { sent, total ->
                if (total != null && total > 0) onProgress(sent.toFloat() / total)
            }
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val e = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(FileDto.serializer(), text)
    }

}
