/*
 * Serializable request whose only field is a required peerId string.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatRequest(val peerId: String)
