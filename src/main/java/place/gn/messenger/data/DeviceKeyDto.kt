/*
 * Serializable record of one device's public key, its owning user, an optional name and capability
 * strings; missing name or caps decode to null or empty.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceKeyDto(
    val id: String,
    val userId: String,
    val publicKey: String,
    val name: String? = null,
    val caps: List<String> = emptyList(),
)
