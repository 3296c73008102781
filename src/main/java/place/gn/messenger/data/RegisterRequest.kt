/*
 * Serializable payload carrying email, name and password as three string fields.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val name: String,
    val password: String,
)
