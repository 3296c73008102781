/*
 * Serializable body holding one required user id string, under the key userId.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockUserRequest(
    val userId: String
)
