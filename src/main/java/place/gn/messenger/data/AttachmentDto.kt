/*
 * Serializable record describing one attachment: its file reference, key and IV strings, and
 * optional media dimensions, duration and thumbnail.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only the first seven fields must be present; the others fall back to null or
 * false.
 */
@Serializable data class AttachmentDto(
    val fileId: String, val key: String, val iv: String,
    val name: String, val mime: String, val kind: String, val size: Long,
    val durationMs: Int? = null, val width: Int? = null, val height: Int? = null,
    val circle: Boolean = false,
    val thumbFileId: String? = null, val thumbIv: String? = null,
)
