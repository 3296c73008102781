/*
 * Serializable pair of an access token and a UserDto, both required when decoding.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val user: UserDto
)
