/*
 * Serializable description of one device, identified by its id and fingerprint.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

/**
 * Only id and fingerprint are required; when other fields are missing, they decode to null, or to
 * an empty caps list.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val name: String? = null,
    val caps: List<String> = emptyList(),
    val createdAt: String? = null,
    val lastSeenAt: String? = null,
    val fingerprint: String,
)
