/*
 * Serializable user record without email; only id and name are required, and the avatar, role and
 * username fields decode as null when absent.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class UserSummaryDto(
    val id: String,
    val name: String,
    val avatarColor: String? = null,
    val avatarVersion: String? = null,
    val role: String? = null,
    val username: String? = null,
)
