package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Every call sends the token as a Bearer Authorization header and turns any non-2xx status into
 * ApiException.
 */
class Api(
    private val httpBase: String,
    val json: Json,
    val client: HttpClient,
) {

    suspend fun safetyNumber(token: String, chatId: String): SafetyNumberDto {
        val r = client.get("$httpBase/api/chats/$chatId/safety-number") { header(HttpHeaders.Authorization, "Bearer $token") }
        // The body is read once as text before the status check, so the same string serves both
        // the error decode and the success decode.
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            // The error body may be empty or not ApiError JSON; runCatching then yields null and
            // each field falls back separately, e.g. a 502 with an HTML page gives code "http_502"
            // and a generic message with 502.
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        // A 2xx body that does not match the DTO throws the serializer's exception, not
        // ApiException.
        return json.decodeFromString(SafetyNumberDto.serializer(), text)
    }

    /** Marks the chat's safety number as verified. */
    suspend fun verifySafetyNumber(token: String, chatId: String): OkResponse =
        postNoBody("/api/chats/$chatId/safety-number/verify", token)

    /** Removes the verification mark again. */
    suspend fun unverifySafetyNumber(token: String, chatId: String): OkResponse {
        // DELETE on the same path that verifySafetyNumber POSTs to.
        val r = client.delete("$httpBase/api/chats/$chatId/safety-number/verify") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(OkResponse.serializer(), text)
    }

    suspend fun revokeDevice(token: String, deviceId: String): OkResponse {
        val r = client.delete("$httpBase/api/me/devices/$deviceId") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(OkResponse.serializer(), text)
    }

    /** Creates an invite token for the chat. */
    suspend fun createInvite(token: String, chatId: String): InviteDto {
        val r = client.post("$httpBase/api/chats/$chatId/invite") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(InviteDto.serializer(), text)
    }

    /** Non-mutating lookup of the chat an invite token opens. */
    suspend fun invitePreview(token: String, inviteToken: String): InvitePreviewDto {
        val r = client.get("$httpBase/api/invites/$inviteToken") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(InvitePreviewDto.serializer(), text)
    }
}
