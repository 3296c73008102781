package place.gn.messenger.data

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.json.Json

class Api(
    private val httpBase: String,
    internal val json: Json,
    internal val client: HttpClient,
) {

    /** Загружает файл по fileId. Возвращает его байты. */
    suspend fun downloadFile(token: String, fileId: String): ByteArray {
        val response = client.prepareGet("$httpBase/api/files/$fileId") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            val err = runCatching { json.decodeFromString(ApiError.serializer(), errorBody) }.getOrNull()
            // If the error body is not an ApiError, the code falls back to the status, e.g.
            // "http_404".
            throw ApiException(err?.code ?: "http_${response.status.value}",
                err?.message ?: "Сервер вернул ${response.status.value}.")
        }
        // The whole body is held in memory.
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
        // A missing path or a directory counts as nothing downloaded, so no Range is sent.
        val existing = if (target.isFile) target.length() else 0L
        val response = client.prepareGet("$httpBase/api/files/$fileId") {
            header(HttpHeaders.Authorization, "Bearer $token")
            if (existing > 0) header(HttpHeaders.Range, "bytes=$existing-")
        }.execute()
        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            val err = runCatching { json.decodeFromString(ApiError.serializer(), errorBody) }.getOrNull()
            throw ApiException(err?.code ?: "http_${response.status.value}",
                err?.message ?: "Сервер вернул ${response.status.value}.")
        }
        // Если сервер отдал остаток (206) — дописываем. Иначе (200) — файл целиком заново.
        val resumed = existing > 0 && response.status.value == 206
        val startOffset = if (resumed) existing else 0L
        // On 206 Content-Length covers only the remainder, so the existing size is added back:
        // 1000 bytes on disk plus 4000 sent gives 5000. A missing or negative length reports -1.
        val total = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.takeIf { it >= 0 }?.let {
            if (resumed) it + existing else it  // если сервер понял Range — Content-Length = остаток
        } ?: -1L
        val channel = response.bodyAsChannel()
        target.parentFile?.mkdirs()
        var downloaded = startOffset
        // При докачке файл уже содержит startOffset байт — пишем в его конец.
        if (!resumed) target.delete()
        val out = java.io.BufferedOutputStream(java.io.FileOutputStream(target, resumed), 8 * 1024)
        out.use {
            val buf = ByteArray(32 * 1024)
            while (true) {
                val read = channel.readAvailable(buf, 0, buf.size)
                if (read <= 0) break
                out.write(buf, 0, read)
                downloaded += read
                onProgress(downloaded, total)
            }
            out.flush()
        }
        // The count includes startOffset, so it matches the file size after resuming.
        return downloaded
    }

    /** Загрузка аватара: сырые байты JPEG. Возвращает обновлённого пользователя. */
    suspend fun uploadAvatar(token: String, bytes: ByteArray): UserDto {
        val response = client.post("$httpBase/api/me/avatar") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Image.JPEG)
            setBody(bytes)
        }
        val text = response.bodyAsText()
        // The body is read once as text, so the same string serves both the success decoding and
        // the error parsing.
        if (response.status.isSuccess()) return json.decodeFromString(UserDto.serializer(), text)
        val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        throw ApiException(err?.code ?: "http_${response.status.value}",
            err?.message ?: "Сервер вернул ${response.status.value}.")
    }
}
