/*
 * Serializable payload whose only field is the chat title string.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class RenameChatRequest(
    val title: String,
)
