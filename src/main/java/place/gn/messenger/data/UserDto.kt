/*
 * Serializable user record; id, email and name are required, and the avatar fields decode as null
 * when absent.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val name: String,
    val avatarColor: String? = null,
    val avatarVersion: String? = null,
)
