/*
 * Wraps a list of member id strings in a data class that kotlinx.serialization can encode.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AddMembersRequest(
    val memberIds: List<String>,
)
