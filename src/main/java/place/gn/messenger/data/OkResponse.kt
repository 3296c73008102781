/*
 * Serializable payload carrying a single message string through kotlinx.serialization.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable data class OkResponse(val message: String)
