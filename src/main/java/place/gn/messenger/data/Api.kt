package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class Api(
    baseUrl: String = "https://messenger.example",
) {
    private val httpBase = baseUrl.trimEnd('/')
    private val wsBase = httpBase
        .replaceFirst("http://", "ws://")
        .replaceFirst("https://", "wss://")

    private val json = Json {
        // Fields the server adds beyond the data classes are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Missing fields decode as null or their defaults, and null properties are left out when
        // encoding.
        explicitNulls = false
        isLenient = true
    }

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // Request bodies are encoded with the same settings used to decode responses by hand.
            json(json)
        }
        install(WebSockets)
    }

    /** POST /api/auth/register */
    suspend fun register(email: String, name: String, password: String): OkResponse {
        val request = RegisterRequest(email, name, password)
        val response = client.post(httpBase + "/api/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The body is read once as text so the success and error branches both parse the same
        // string.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<OkResponse>(text)
        }
        // The error body is optional; fall back to the HTTP status when it can't be parsed.
        val error = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        // Without a parsable error body, a 500 response yields code "http_500" and a message built
        // from the status.
        throw ApiException(
            error?.code ?: "http_${response.status.value}",
            error?.message ?: "Сервер вернул ${response.status.value}.",
        )
    }

    /** POST /api/auth/resend */
    suspend fun resend(email: String): OkResponse {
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

}
