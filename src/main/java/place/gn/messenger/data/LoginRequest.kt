/*
 * Pairs an email with a password in one value that kotlinx.serialization can encode and decode.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
