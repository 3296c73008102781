/*
 * Serializable record of five strings for one device's envelope, mapped by kotlinx.serialization.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class EnvelopeDto(
    val deviceId: String,
    val ephemeralKey: String,
    val salt: String,
    val iv: String,
    val ciphertext: String,
)
