package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Each call throws ApiException on a non-2xx status and otherwise decodes the response body into
 * the declared return type.
 */
class Api(
    private val httpBase: String,
    private val json: Json,
    private val client: HttpClient,
) {
    suspend fun myDevices(token: String): List<DeviceDto> {
        val resp = client.get("$httpBase/api/me/devices") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // The body is read before the status check so that an error response can be decoded as
        // ApiError.
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            // A non-JSON error body would make decoding throw, so the failure is swallowed and the
            // HTTP status is still reported as an ApiException; a 404 with a plain-text body gives
            // code "http_404".
            val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(err?.code ?: "http_${resp.status.value}",
                err?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        // A 2xx body that does not match the expected shape throws from decodeFromString rather
        // than returning an empty list.
        return json.decodeFromString(body)
    }
    // ── User Blocking ───────────────────────────────────────────────────
    suspend fun blockedUsers(token: String): List<BlockedUserDto> {
        val resp = client.get("$httpBase/api/me/blocks") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(err?.code ?: "http_${resp.status.value}",
                err?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(body)
    }

    suspend fun blockUser(token: String?, userId: String): OkResponse {
        val resp = client.post("$httpBase/api/me/blocks") {
            contentType(ContentType.Application.Json)
            // A null token sends the request with no Authorization header at all.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(BlockUserRequest(userId))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(err?.code ?: "http_${resp.status.value}",
                err?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(body)
    }

    suspend fun unblockUser(token: String, userId: String): OkResponse {
        val resp = client.delete("$httpBase/api/me/blocks/$userId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(err?.code ?: "http_${resp.status.value}",
                err?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(body)
    }

    // ── Reporting ───────────────────────────────────────────────────────
    suspend fun report(token: String?, targetUserId: String, chatId: String, messageId: String, reason: String): OkResponse {
        val resp = client.post("$httpBase/api/reports") {
            contentType(ContentType.Application.Json)
            // A null token sends the report with no Authorization header.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(ReportRequest(targetUserId, chatId, messageId, reason))
        }
        val body = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
            throw ApiException(err?.code ?: "http_${resp.status.value}",
                err?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(body)
    }

}
