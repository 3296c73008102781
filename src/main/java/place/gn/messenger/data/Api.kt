/*
 * Talks to the messenger server over HTTP and opens its WebSocket event stream. Every REST call
 * follows the same path: build the URL from `httpBase` plus the path, add a Bearer header when a
 * token is given, and send any request object as JSON through `ContentNegotiation`, which uses the
 * shared `json` settings. The response body is then read as text. A 2xx status decodes it into the
 * expected DTO; any other status tries to parse an `ApiError` and throws `ApiException`, falling
 * back to code "http_<status>" when that body can't be read. One `HttpClient` and one `Json`
 * instance serve all calls of an `Api` object, while the file downloads stream bytes from the body
 * channel and `eventStream` hands this `Api` to `EventStreamConnection`.
 */
package place.gn.messenger.data

import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

// Wraps the HTTP calls to the messenger server.
/** HTTP-клиент к серверу и WebSocket-клиент к /ws. */
class Api(
    // The gn.baseUrl system property points the default at another server (tests, the local stub).
    baseUrl: String = System.getProperty("gn.baseUrl") ?: "https://messenger.example",
) {
    /** HTTP-база сервера. */
    private val httpBase = baseUrl.trimEnd('/')   // без завершающего '/'
    internal val wsBase = httpBase
        .replaceFirst("http://", "ws://")
        .replaceFirst("https://", "wss://")

    /**
     * `ignoreUnknownKeys` lets the server add fields without breaking decoding. With
     * `explicitNulls = false`, null properties are left out when encoding, and a missing nullable
     * field decodes as null. `isLenient` accepts relaxed JSON such as unquoted strings.
     * `encodeDefaults` writes properties even when they hold their default values. The same
     * instance feeds `ContentNegotiation`, so request bodies and the manual decodes below follow
     * one set of rules.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Built on the OkHttp engine. `ContentNegotiation` turns each `setBody(dataObject)` into JSON
     * using `json`. `WebSockets` must be installed for any WebSocket session on this client to
     * work. Nothing in this class closes the client.
     */
    internal val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
        install(WebSockets)
    }

    /**
     * Pairs an id and a method name with args kept as a raw `JsonElement`, so args can hold any
     * JSON value without a dedicated class per method.
     */
    @Serializable private data class Envelope(val id: String, val method: String, val args: JsonElement)

    /** Соединение WebSocket с очередью исходящих сообщений. */
    class Connection(
        val events: Flow<WsEvent>,
        private val outbox: Channel<String>,
        private val scope: CoroutineScope
    ) {
        /**
         * Cancelling `scope` cancels every coroutine started in it, and the given text becomes the
         * `CancellationException` message. Beyond cancelling, `close()` does nothing else.
         */
        fun close() { scope.cancel("Соединение закрыто.") }
    }

    /**
     * Inline and reified so that `serializer<Res>()` can be resolved for the concrete type at each
     * call site, including generic types such as `List<X>`. A null token means the request goes
     * out without an Authorization header.
     */
    private suspend inline fun <reified Req, reified Res> post(
        path: String,
        payload: Req,
        token: String? = null
    ): Res {
        val response = client.post(httpBase + path) {
            contentType(ContentType.Application.Json)
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(payload)
        }
        // The body is read once as text before the status check, so the same string serves both
        // the success decode and the error decode.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            // The serializer is looked up through `json.serializersModule`, so contextual
            // serializers registered in that module are honoured for `Res`.
            return json.decodeFromString(json.serializersModule.serializer<Res>(), text)
        }
        // An error body that is empty, HTML, or JSON of another shape makes decoding throw;
        // `runCatching` turns that into null so the HTTP status still reaches the caller.
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        // Example: a 502 with an HTML body gives `ApiException("http_502", "Сервер вернул 502.")`.
        // A readable `ApiError` supplies its own code and message instead.
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /**
     * Unlike `post`, the token here is non-null, so a Bearer header is always sent.
     */
    private suspend inline fun <reified Res> get(path: String, token: String): Res {
        val response = client.get(httpBase + path) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString(json.serializersModule.serializer<Res>(), text)
        }
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /**
     * Sends no Authorization header at all; errors map to `ApiException` the same way as in the
     * authenticated helpers.
     */
    private suspend inline fun <reified Res> getPublic(path: String): Res {
        val response = client.get(httpBase + path)
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString(json.serializersModule.serializer<Res>(), text)
        }
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /**
     * Sends no body and no Content-Type; a successful response must still be a JSON object with a
     * "message" field.
     */
    private suspend fun postNoBody(path: String, token: String): OkResponse {
        // Because there is no `setBody`, the request carries no Content-Type. The token is
        // required here.
        val response = client.post(httpBase + path) { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            // Not inline, so it decodes through the `OkResponse`-specific extension rather than a
            // reified lookup.
            return json.decodeFromString<OkResponse>(text)
        }
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /**
     * Works on a response that has already been executed, so a caller can build any request shape
     * and reuse only the status and error handling.
     */
    private suspend inline fun <reified Res> decode(response: HttpResponse): Res {
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString(json.serializersModule.serializer<Res>(), text)
        }
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /* -------------------------------------------------------------------------- */
    /*  REST                                                                      */
    /* -------------------------------------------------------------------------- */

    /** POST /api/auth/register */
    suspend fun register(email: String, name: String, password: String): OkResponse {
        // No token is sent here; the request object is serialized to JSON by `ContentNegotiation`.
        val request = RegisterRequest(email, name, password)
        val response = client.post(httpBase + "/api/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            // Any 2xx status counts as success, and the body must then decode as `OkResponse` or a
            // serialization exception escapes to the caller.
            return json.decodeFromString<OkResponse>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be parsed.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /** POST /api/auth/resend */
    suspend fun resend(email: String): OkResponse {
        // Same unauthenticated flow as `register`, with only the email in the body.
        val request = ResendRequest(email)
        val response = client.post(httpBase + "/api/auth/resend") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<OkResponse>(text)
        }
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /** POST /api/auth/verify */
    suspend fun verify(email: String, code: String): AuthResponse {
        // Returns `AuthResponse` rather than `OkResponse`, and no token is sent.
        val request = VerifyRequest(email, code)
        val response = client.post(httpBase + "/api/auth/verify") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<AuthResponse>(text)
        }
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /** POST /api/auth/login */
    suspend fun login(email: String, password: String): AuthResponse {
        // Sent without a token; a success decodes into the same `AuthResponse` type that `verify`
        // returns.
        val request = LoginRequest(email, password)
        val response = client.post(httpBase + "/api/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<AuthResponse>(text)
        }
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }


    /**
     * The token is optional: the Authorization header is added only when it is non-null, and the
     * body names the peer to open a chat with.
     */
    suspend fun createChat(token: String?, peerId: String): ChatDto {
        val response = client.post("$httpBase/api/chats") {
            contentType(ContentType.Application.Json)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }

            setBody(CreateChatRequest(peerId))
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

    /**
     * Named arguments pin title and `memberIds` to the matching fields of `CreateGroupRequest`.
     * The new chat comes back as a `ChatDto`.
     */
    suspend fun createGroup(token: String?, title: String, memberIds: List<String>): ChatDto {
        val response = client.post("${httpBase}/api/chats/group") {
            contentType(ContentType.Application.Json)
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

    /**
     * The target type `List<UserSummaryDto>` is given explicitly, so the whole JSON array must
     * decode or the call throws.
     */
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

    /**
     * Same list-decoding path as `users`, with chats decoded into `ChatDto`.
     */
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

    /**
     * `chatId` is inserted into the path as given.
     */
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

    suspend fun members(token: String, chatId: String): List<UserSummaryDto> {
        val resp = client.get("$httpBase/api/chats/$chatId/members") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        // The return type lets `decodeFromString` infer `List<UserSummaryDto>` without naming it.
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    /**
     * Sends the ids to add and decodes the updated chat; the header is skipped when the token is
     * null.
     */
    suspend fun addMembers(token: String?, chatId: String, memberIds: List<String>): ChatDto {
        val resp = client.post("$httpBase/api/chats/$chatId/members") {
            contentType(ContentType.Application.Json)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(AddMembersRequest(memberIds))
        }
        val body = resp.bodyAsText()
        // The decode target `ChatDto` is inferred from the function's return type.
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    /**
     * Uses PATCH on the chat resource with only the new title in the body, and returns the chat as
     * the server now holds it.
     */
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

    /**
     * The role string goes to the server unchecked; only the server decides which values it
     * accepts.
     */
    suspend fun setMemberRole(token: String?, chatId: String, userId: String, role: String): OkResponse {
        val resp = client.post("$httpBase/api/chats/$chatId/members/$userId/role") {
            contentType(ContentType.Application.Json)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(MemberRoleRequest(role))
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

    /**
     * DELETE on the member path, with no body, returns the chat after the removal.
     */
    suspend fun removeMember(token: String?, chatId: String, userId: String): ChatDto {
        val resp = client.delete("$httpBase/api/chats/$chatId/members/$userId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val body = resp.bodyAsText()
        if (resp.status.isSuccess()) return json.decodeFromString(body)
        val err = runCatching { json.decodeFromString<ApiError>(body) }.getOrNull()
        throw ApiException(err?.code ?: "http_${resp.status.value}", err?.message ?: "Сервер вернул ${resp.status.value}.")
    }

        /**
         * Delegates to `postNoBody`, so the token is required and no body is sent.
         */
        suspend fun leaveChat(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/leave", token)

        /**
         * Same body-less POST as `leaveChat`; the response is only an `OkResponse`.
         */
        suspend fun markRead(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/read", token)

        /**
         * Each call sends one POST. How often it is called is left entirely to the caller.
         */
        suspend fun typing(token: String, chatId: String): OkResponse =
            postNoBody("/api/chats/$chatId/typing", token)

    /**
     * Because `explicitNulls` is false, a null `avatarColor` is left out of the JSON instead of
     * being sent as null.
     */
    suspend fun updateProfile(token: String, name: String, avatarColor: String?): UserDto {
        val response = client.patch("$httpBase/api/me") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(UpdateProfileRequest(name = name, avatarColor = avatarColor))
        }
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            json.decodeFromString(UserDto.serializer(), text)
        } else {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

    /**
     * Sends the FCM token in a JSON body, and the Bearer header only when a token is present.
     */
    suspend fun registerDevice(token: String?, fcmToken: String): OkResponse {
        val request = DeviceRequest(fcmToken)
        val response = client.post("$httpBase/api/devices") {
            contentType(ContentType.Application.Json)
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

    /**
     * Unregistering uses a POST to a separate path with the same `DeviceRequest` body, rather than
     * a DELETE.
     */
    suspend fun unregisterDevice(token: String?, fcmToken: String): OkResponse {
        val request = DeviceRequest(fcmToken)
        val response = client.post("$httpBase/api/devices/unregister") {
            contentType(ContentType.Application.Json)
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

    /**
     * `deviceId` only adds a query parameter. For example, chat "c1" with device "d1" gives
     * "/api/chats/c1/messages?deviceId=d1", while null gives the bare path.
     */
    suspend fun messages(
        token: String,
        chatId: String,
        deviceId: String? = null
    ): List<MessageDto> {
        val query = deviceId?.let { "?deviceId=$it" }
        // `deviceId` goes into the query unencoded; `eventStream` is the only place that applies
        // `Uri.encode`.
        val path = "/api/chats/$chatId/messages" + (query ?: "")
        val response = client.get("$httpBase$path") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            // An explicit `ListSerializer` is used instead of reified inference; the result is the
            // same list type.
            json.decodeFromString(ListSerializer(MessageDto.serializer()), text)
        } else {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}", err?.message ?: "Сервер вернул ${response.status.value}.")
        }
    }

    suspend fun lastMessage(token: String, chatId: String, deviceId: String? = null): List<MessageDto> {
        // `orEmpty()` plays the same role as `?: ""` in `messages`.
        val q = deviceId?.let { "?deviceId=$it" }.orEmpty()
        val resp = client.get("$httpBase/api/chats/$chatId/last-message$q") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        val text = resp.bodyAsText()
        // The check is inverted here: errors are handled first, and the success decode follows.
        if (!resp.status.isSuccess()) {
            val e = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        // The result has the same list shape as `messages()`, so an empty array decodes to an
        // empty list.
        return json.decodeFromString(ListSerializer(MessageDto.serializer()), text)
    }

    /** Сведения о chat-wide E2EE чата. */
    suspend fun e2eeInfo(token: String, chatId: String): E2eeInfoDto {
        // Reads the chat's E2EE state from the server; it is sent with the Bearer token and
        // decoded with the explicit `E2eeInfoDto` serializer.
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
        // All four values are passed positionally to `DeviceKeyRequest`, so their order must match
        // that class's constructor. `caps` defaults to an empty list.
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
        // The whole byte array is sent as one `application/octet-stream` body, not as multipart.
        // `onProgress` receives a `Float`; turning bytes sent into that value is left to
        // `uploadProgressListener`.
        val resp = client.post("$httpBase/api/files") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
            // Доля отправленных байт от общего размера тела.
            onUpload(uploadProgressListener(onProgress))
        }
        // This runs after the upload finishes. The body is then read for either the `FileDto` or
        // the error.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            val e = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
            throw ApiException(e?.code ?: "http_${resp.status.value}", e?.message ?: "Сервер вернул ${resp.status.value}.")
        }
        return json.decodeFromString(FileDto.serializer(), text)
    }

    /** Загружает файл по fileId. Возвращает его байты. */
    suspend fun downloadFile(token: String, fileId: String): ByteArray {
        // `prepareGet(...).execute()` returns the response before its body is read. That lets the
        // status be checked first and the body taken as a byte channel.
        val response = client.prepareGet("$httpBase/api/files/$fileId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        // Only a failed response is read as text for an `ApiError`. A successful body is left for
        // the channel.
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            val err = runCatching { json.decodeFromString(ApiError.serializer(), errorBody) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}",
                err?.message ?: "Сервер вернул ${response.status.value}.")
        }
        // Collects the entire file into memory; `downloadFileResumable` is the streaming
        // alternative.
        return response.bodyAsChannel().toByteArray()
    }

    /**
     * Стриминговое скачивание в [target]: пишет байты по мере прихода, не держит целиком
     * файл в памяти. [onProgress] — колбэк (записано, всего; всего = -1, если неизвестно).
     * Если часть [target] уже есть, запрашивает остаток через Range.
     * Возвращает число байт в файле после скачивания.
     */
    suspend fun downloadFileResumable(
        token: String,
        fileId: String,
        target: java.io.File,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Long {
        // A missing target, or one that is a directory rather than a file, counts as 0 bytes, so
        // no Range header is sent.
        val existing = if (target.isFile) target.length() else 0L
        val response = client.prepareGet("$httpBase/api/files/$fileId") {
            header(HttpHeaders.Authorization, "Bearer $token")
            // With 1000 bytes already on disk, the header is "bytes=1000-", which asks for
            // everything from offset 1000 on.
            if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")
        }.execute()
        // Only 2xx passes. A non-2xx reply to the Range request, such as 416, throws here before
        // the file is touched.
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            val err = runCatching { json.decodeFromString(ApiError.serializer(), errorBody) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}",
                err?.message ?: "Сервер вернул ${response.status.value}.")
        }
        // Если сервер отдал остаток (206) — дописываем. Иначе (200) — файл целиком заново.
        val resumed = existing > 0 && response.status.value == 206
        // When a Range was sent but the server answered 200, `startOffset` becomes 0 and the
        // existing bytes are discarded.
        val startOffset = if (resumed) existing else 0L
        // For example, 1000 bytes on disk plus a 206 with Content-Length 4000 gives a total of
        // 5000, while a 200 with Content-Length 5000 stays 5000. A missing, non-numeric or
        // negative header gives -1.
        val total = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.takeIf { it >= 0 }?.let {
            if (resumed) it + existing else it  // если сервер понял Range — Content-Length = остаток
        } ?: -1L
        val channel = response.bodyAsChannel()
        // Creates missing parent directories so the stream below can open a new file; the result
        // of `mkdirs` is not checked.
        target.parentFile?.mkdirs()
        var downloaded = startOffset
        // При докачке файл уже содержит startOffset байт — пишем в его конец.
        if (!resumed) target.delete()
        // The second argument is the append flag, so writing continues at the end of the partial
        // file only when the download resumed. Writes go through an 8 KiB buffer.
        val out = java.io.BufferedOutputStream(java.io.FileOutputStream(target, resumed), 8 * 1024)
        out.use {
            val buf = ByteArray(32 * 1024)
            // Reads up to 32 KiB per pass. `readAvailable` suspends until bytes arrive and returns
            // -1 once the channel is closed, and any non-positive count ends the loop.
            while (true) {
                val read = channel.readAvailable(buf, 0, buf.size)
                if (read <= 0) break
                out.write(buf, 0, read)
                downloaded += read
                // Called after every chunk on the calling coroutine, with a running count that
                // already includes `startOffset`. `total` may be -1.
                onProgress(downloaded, total)
            }
            // The flush runs inside `use`, and `use` closes the stream even if a read or write
            // throws.
            out.flush()
        }
        // Equals `startOffset` plus the bytes received, for example 1000 + 4000 = 5000 after a
        // resume.
        return downloaded
    }

    /** Загрузка аватара: сырые байты JPEG. Возвращает обновлённого пользователя. */
    suspend fun uploadAvatar(token: String, bytes: ByteArray): UserDto {
        // The bytes are labelled `image/jpeg` and sent as they are; nothing here checks their
        // format.
        val response = client.post("$httpBase/api/me/avatar") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Image.JPEG)
            setBody(bytes)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString(UserDto.serializer(), text)
        val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /** Загруженная картинка аватара пользователя (байты JPEG). */
    suspend fun avatar(token: String, userId: String): ByteArray {
        // Reads the avatar of any user id with the caller's token.
        val response = client.get("$httpBase/api/users/$userId/avatar") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // Unlike the other calls, no `ApiError` is parsed: every non-2xx status becomes code
        // "http_<status>", and the body is not read.
        if (!response.status.isSuccess()) throw ApiException("http_${response.status.value}", "Сервер вернул ${response.status.value}.")
        return response.bodyAsChannel().toByteArray()
    }

    /**
     * Returns the list of devices on the caller's account, decoded by inference from the return
     * type.
     */
    suspend fun myDevices(token: String): List<DeviceDto> {
        val resp = client.get("$httpBase/api/me/devices") {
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
    // ── User Blocking ───────────────────────────────────────────────────
    suspend fun blockedUsers(token: String): List<BlockedUserDto> {
        // Decodes the blocked list by inference into `List<BlockedUserDto>`.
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

    /**
     * Posts the user id in a JSON body; the Bearer header is added only for a non-null token.
     */
    suspend fun blockUser(token: String?, userId: String): OkResponse {
        val resp = client.post("$httpBase/api/me/blocks") {
            contentType(ContentType.Application.Json)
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

    /**
     * Unblocking is a DELETE with the user id in the path instead of in a body.
     */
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
        // The four values go to `ReportRequest` by position, so their order (target user, chat,
        // message, reason) must match its constructor.
        val resp = client.post("$httpBase/api/reports") {
            contentType(ContentType.Application.Json)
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

    /**
     * Fetches the chat's safety number as a `SafetyNumberDto`; a failure maps to `ApiException`
     * like the other calls.
     */
    suspend fun safetyNumber(token: String, chatId: String): SafetyNumberDto {
        val r = client.get("$httpBase/api/chats/$chatId/safety-number") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(SafetyNumberDto.serializer(), text)
    }

    /** Marks the chat's safety number as verified. */
    suspend fun verifySafetyNumber(token: String, chatId: String): OkResponse =
        postNoBody("/api/chats/$chatId/safety-number/verify", token)

    /** Removes the verification mark again. */
    suspend fun unverifySafetyNumber(token: String, chatId: String): OkResponse {
        // DELETE on the same path that `verifySafetyNumber` POSTs to.
        val r = client.delete("$httpBase/api/chats/$chatId/safety-number/verify") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(OkResponse.serializer(), text)
    }

    /**
     * DELETE on the device path, which removes that device from the account. A success decodes as
     * `OkResponse`.
     */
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
        // POSTs without a body or Content-Type, like `postNoBody`, but decodes an `InviteDto`.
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
        // Two tokens are involved: `token` authenticates the caller in the header, and
        // `inviteToken` names the invite in the path.
        val r = client.get("$httpBase/api/invites/$inviteToken") { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = r.bodyAsText()
        if (!r.status.isSuccess()) {
            val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
            throw ApiException(err?.code ?: "http_${r.status.value}", err?.message ?: "Сервер вернул ${r.status.value}.")
        }
        return json.decodeFromString(InvitePreviewDto.serializer(), text)
    }

    /**
     * No Authorization header is sent, and the path lies outside /api.
     */
    suspend fun latestVersion(): UpdateInfo {
        val response = client.get("$httpBase/download/version.json")
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<UpdateInfo>(raw)
        // A failed request may carry an ApiError body; fall back to the HTTP status otherwise.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /**
     * A body-less POST that returns the chat the invite leads to.
     */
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

    /**
     * Path for plain messages: the text goes in `body`, and the reply target and attachment are
     * optional.
     */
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
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Named arguments fill only these fields; the other fields of `SendMessageRequest`
            // keep their defaults.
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

    /**
     * `senderDeviceId` is nullable but has no default, so every caller must pass it explicitly,
     * even when it is null.
     */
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
                    body = "", replyToId = replyToId, encVersion = 1,
                    envelopes = envelopes, senderDeviceId = senderDeviceId, attachmentId = attachmentId,
                )
            )
        }
        // The reply decodes into the same `MessageDto` type that `sendMessage` returns.
        val raw = response.bodyAsText()
        if (response.status.isSuccess()) return json.decodeFromString<MessageDto>(raw)
        val error = runCatching { json.decodeFromString(ApiError.serializer(), raw) }.getOrNull()
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /**
     * `channelFlow` is cold, so each collection opens its own connection. Cancelling the collector
     * cancels `run()` along with it.
     */
    fun eventStream(token: String, deviceId: String? = null): Flow<WsEvent> = channelFlow {
        // An empty `deviceId` is treated like null, so no empty device value reaches the
        // connection.
        val device = deviceId?.takeIf { it.isNotEmpty() }?.let { Uri.encode(it) }
        // The token goes in the query string, so it is URI-encoded like deviceId; the connection
        // puts both into the URL as-is. Its WsEventReader turns each frame into a WsEvent.
        EventStreamConnection(this, device, this@Api, Uri.encode(token)).run()
    }
}
