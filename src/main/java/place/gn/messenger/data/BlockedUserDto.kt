/*
 * Serializable id and name record; createdAt may be missing from input, which leaves it null.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUserDto(
    val id: String,
    val name: String,
    val createdAt: String? = null
)
