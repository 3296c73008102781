package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Api(
    private val httpBase: String,
    private val json: Json,
    private val client: HttpClient
) {
        suspend fun leaveChat(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/leave", token)

        suspend fun markRead(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/read", token)

        suspend fun typing(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/typing", token)

    suspend fun updateProfile(token: String, name: String, avatarColor: String?): UserDto {
        val response = client.patch("$httpBase/api/me") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(UpdateProfileRequest(name = name, avatarColor = avatarColor))
        }
        // The body is read once, before the status check, because both the success decode and the
        // error decode need it.
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            json.decodeFromString(UserDto.serializer(), text)
        } else {
            // runCatching keeps an error body that isn't an ApiError (empty, HTML, other JSON)
            // from replacing the HTTP failure with a parse error. Each missing field then falls
            // back to the status, e.g. a 502 with no JSON gives code "http_502".
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

    suspend fun registerDevice(token: String?, fcmToken: String): OkResponse {
        val request = DeviceRequest(fcmToken)
        val response = client.post("$httpBase/api/devices") {
            contentType(ContentType.Application.Json)
            // With a null token the request goes out with no Authorization header rather than
            // "Bearer null".
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            setBody(request)
        }
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            json.decodeFromString(OkResponse.serializer(), text)
        } else {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

    suspend fun unregisterDevice(token: String?, fcmToken: String): OkResponse {
        val request = DeviceRequest(fcmToken)
        val response = client.post("$httpBase/api/devices/unregister") {
            contentType(ContentType.Application.Json)
            // A null token omits the header here too, as in registerDevice.
            if (token != null) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            setBody(request)
        }
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            json.decodeFromString(OkResponse.serializer(), text)
        } else {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

    suspend fun messages(
        token: String,
        chatId: String,
        deviceId: String? = null
    ): List<MessageDto> {
        // The query string is added only when deviceId is non-null. For chat "c1" and device "d1"
        // the path is "/api/chats/c1/messages?deviceId=d1", and with no device it is
        // "/api/chats/c1/messages".
        val query = deviceId?.let { "?deviceId=$it" }
        val path = "/api/chats/$chatId/messages" + (query ?: "")
        val response = client.get("$httpBase$path") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            json.decodeFromString(ListSerializer(MessageDto.serializer()), text)
        } else {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

}
