/*
 * Serializable request body holding a single required email string.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ResendRequest(
    val email: String,
)
