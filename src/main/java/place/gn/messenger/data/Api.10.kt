package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/** HTTP-клиент к серверу и WebSocket-клиент к /ws. */
internal class Api(
    private val httpBase: String = "https://messenger.example"   // без завершающего '/'
) {
    /**
     * Unknown keys are ignored, so extra fields from the server do not fail decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true }
    val client: HttpClient = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    class ApiException(val code: String, message: String) : Exception(message)

    @Serializable private data class Envelope(val id: String, val method: String, val args: JsonElement)
    @Serializable private data class OkResponse(val ok: Boolean)
    @Serializable private data class ApiError(val code: String, val message: String)

    /** Соединение WebSocket с очередью исходящих сообщений. */
    class Connection(
        val events: Flow<Incoming.Event>,
        private val outbox: Channel<String>,
        private val scope: CoroutineScope
    ) {
        /**
         * Cancels every coroutine in scope; the connection cannot be reopened afterwards.
         */
        fun close() { scope.cancel("Соединение закрыто.") }
    }

    /**
     * Inline with reified types so the serializers for Req and Res are chosen at each call site;
     * ContentNegotiation encodes the payload with the same json instance.
     */
    private suspend inline fun <reified Req, reified Res> post(
        path: String,
        payload: Req,
        token: String? = null
    ): Res {
        // httpBase has no trailing '/', so path must start with '/'.
        val response = client.post(httpBase + path) {
            contentType(ContentType.Application.Json)
            // A null token sends the request without Authorization.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            setBody(payload)
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            // Resolving the serializer through the module keeps generic arguments of Res (such as
            // List<T>) and any contextual serializers registered on json.
            return json.decodeFromString(json.serializersModule.serializer<Res>(), text)
        }
        // An error body that is not JSON or not shaped like ApiError gives null here, so a 502
        // with an HTML page becomes ApiException("http_502", "Сервер вернул 502.").
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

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
     * Sends no body and no Content-Type; a successful response must still be a JSON object with an
     * "ok" field.
     */
    private suspend fun postNoBody(path: String, token: String): OkResponse {
        val response = client.post(httpBase + path) { header(HttpHeaders.Authorization, "Bearer $token") }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            return json.decodeFromString<OkResponse>(text)
        }
        val err = runCatching { json.decodeFromString<ApiError>(text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }

    /**
     * Same success and error rules as post and get, for a response already received.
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
}
