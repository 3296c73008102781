package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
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
import kotlinx.serialization.json.Json

/* -------------------------------------------------------------------------- */
/*  REST                                                                      */
/* -------------------------------------------------------------------------- */

class Api(
    private val httpBase: String,
    private val json: Json,
    private val client: HttpClient,
) {
    /**
     * Every call here follows one shape: a success status decodes the typed body, and any other
     * status throws ApiException.
     */
    suspend fun members(token: String, chatId: String): List<UserSummaryDto> {
        val resp = client.get("$httpBase/api/chats/$chatId/members") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // The body is read as text before the status check so one string can be decoded as either
        // the result or an ApiError.
        val body = resp.bodyAsText()
        // A success body that does not fit the return type throws the serializer's exception, not
        // ApiException.
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        // runCatching covers error bodies that are empty or not ApiError JSON. A 503 with such a
        // body then gives code "http_503" and a message carrying 503.
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    suspend fun addMembers(token: String?, chatId: String, memberIds: List<String>): ChatDto {
        val resp = client.post("$httpBase/api/chats/$chatId/members") {
            contentType(ContentType.Application.Json)
            // A null token leaves the Authorization header out entirely.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(AddMembersRequest(memberIds))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    suspend fun renameChat(token: String?, chatId: String, title: String): ChatDto {
        val resp = client.patch("$httpBase/api/chats/$chatId") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(RenameChatRequest(title))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    suspend fun setMemberRole(token: String?, chatId: String, userId: String, role: String): OkResponse {
        val resp = client.post("$httpBase/api/chats/$chatId/members/$userId/role") {
            contentType(ContentType.Application.Json)
            // As in addMembers, the header is sent only when a token is given.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(MemberRoleRequest(role))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    suspend fun removeMember(token: String?, chatId: String, userId: String): ChatDto {
        val resp = client.delete("$httpBase/api/chats/$chatId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

}
