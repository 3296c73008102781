/*
 * Serializable request body that names a new group and lists the ids of its members.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(
    val title: String,
    val memberIds: List<String>,
)
