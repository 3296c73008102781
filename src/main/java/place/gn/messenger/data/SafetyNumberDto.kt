package place.gn.messenger.data

import kotlinx.serialization.Serializable

/**
 * A chat's safety number: the raw [number] (copied as is), an optional [formatted] form for
 * display, whether the chat is end-to-end encrypted and verified, and the devices it covers.
 */
@Serializable
data class SafetyNumberDto(
    val number: String,
    val formatted: String? = null,
    val safetyNumber: String,
    val fingerprint: String,
    val e2ee: Boolean,
    val verified: Boolean,
    val devices: List<SafetyDeviceDto>,
)
