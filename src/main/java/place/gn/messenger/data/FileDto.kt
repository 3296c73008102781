/*
 * Serializable record pairing a file id with its Long size and sha256 string.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class FileDto(
    val id: String,
    val size: Long,
    val sha256: String,
)
