package place.gn.messenger.media

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import place.gn.messenger.crypto.FileCrypto
import place.gn.messenger.data.Api
import place.gn.messenger.data.AttachmentDto

/** Download + decrypt encrypted attachments once, then serve from cache. Per-file locks so concurrent
 *  callers don't double-download. */
class MediaCache(context: Context) {
    /**
     * Every cached file, whether finished, partial (.part) or temporary (.tmp), lives flat in this
     * one directory, named after the normalized UUID.
     */
    private val dir = File(context.cacheDir, "gn_media").apply { mkdirs() }
    /**
     * Holds one mutex per id. Thumbnail locks use a "thumb-" prefix, so a file and its thumbnail
     * never block each other.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun get(
        api: Api,
        token: String,
        attachment: AttachmentDto,
        onProgress: (Float?) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // Parsing and reprinting the id as a UUID gives one canonical name for both the cache file
        // and the lock key. Ids that do not parse are rejected before any disk or network use.
        val id = runCatching { UUID.fromString(attachment.fileId).toString() }
            .getOrElse { throw IllegalArgumentException("bad file id") }
        val final = File(dir, id)
        // Fast path without locking. Any non-empty file counts as complete.
        if (final.isFile && final.length() > 0) return@withContext final

        val lock = locks.getOrPut(id) { Mutex() }
        lock.withLock {
            // Checked again because another caller may have finished this file while we waited for
            // the lock.
            if (final.isFile && final.length() > 0) return@withLock final
            val part = File(dir, "$id.part")
            val wire = api.downloadFileResumable(token, id, part) { got, total ->
                onProgress(if (total > 0) ((got * 100f) / total).coerceIn(0f, 100f) else null)
            }
            onProgress(null) // download done; decrypting now
            if (wire <= 0L) { part.delete(); error("empty download") }
            // If decryption throws, the .part file is left on disk, because it is only deleted on
            // the lines after this.
            val plain = FileCrypto.decrypt(part.readBytes(), attachment.key, attachment.iv)
            val tmp = File(dir, "$id.tmp")
            tmp.writeBytes(plain)
            part.delete()
            // If the rename fails, the final file is written straight from the decrypted bytes
            // still in memory.
            if (!tmp.renameTo(final)) {
                final.writeBytes(plain); tmp.delete()
            }
            final
        }
    }

    /** E2E thumbnail for this attachment, decrypted with the same file key + the thumb IV. Null if none. */
    suspend fun getThumb(
        api: Api,
        token: String,
        attachment: AttachmentDto,
        onProgress: (Float?) -> Unit = {},
    ): File? {
        val tid = attachment.thumbFileId ?: return null
        val tiv = attachment.thumbIv ?: return null
        // Unlike get, a missing or malformed thumbnail id returns null instead of throwing.
        val id = runCatching { UUID.fromString(tid).toString() }.getOrElse { return null }
        val final = File(dir, "$id.thumb")
        if (final.isFile && final.length() > 0) return final
        return withContext(Dispatchers.IO) { locks.getOrPut("thumb-$id") { Mutex() }.withLock {
            if (final.isFile && final.length() > 0) return@withLock final
            val part = File(dir, "$id.thumb.part")
            val n = api.downloadFileResumable(token, tid, part) { got, total ->
                onProgress(if (total > 0) (got * 100f / total).coerceIn(0f, 100f) else null)
            }
            onProgress(null)
            if (n <= 0L) { part.delete(); error("empty download") }
            // Decrypts with the attachment's file key and the thumbnail's own IV.
            val plain = FileCrypto.decrypt(part.readBytes(), attachment.key, tiv)
            val tmp = File(dir, "$id.thumb.tmp")
            tmp.writeBytes(plain)
            part.delete()
            if (!tmp.renameTo(final)) { final.writeBytes(plain); tmp.delete() }
            final
        } }
    }

    fun put(fileId: String, plaintext: ByteArray) {
        // Stores plaintext directly without taking a lock. Bad ids are ignored, and write failures
        // are swallowed.
        val id = runCatching { UUID.fromString(fileId).toString() }.getOrNull() ?: return
        runCatching { File(dir, id).writeBytes(plaintext) }
    }

    fun clear() {
        // Deletes every entry, including partial downloads, but leaves the lock map as it is.
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }
}
