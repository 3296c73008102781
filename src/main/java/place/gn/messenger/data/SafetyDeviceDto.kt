/*
 * Serializable record tying a user's device to its fingerprint, with an optional name.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class SafetyDeviceDto(
    val userId: String,
    val userName: String,
    val deviceId: String,
    val name: String? = null,
    val fingerprint: String
)
