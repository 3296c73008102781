/*
 * Pairs an email with a code as one serializable value.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

/**
 * Both fields are required when decoding, keyed by property name.
 */
@Serializable
data class VerifyRequest(
    val email: String,
    val code: String,
)
