/*
 * Serializable payload pairing a device id with its public key; name and caps may be omitted and
 * then default to null and empty.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceKeyRequest(
    val deviceId: String,
    val publicKey: String,
    val name: String? = null,
    val caps: List<String> = emptyList(),
)
