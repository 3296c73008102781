/*
 * Serializable control event with a required type string; every other field is optional and
 * defaults to null when missing from input.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

@Serializable
data class ControlEventDto(
    val type: String,
    val chatId: String? = null,
    val userId: String? = null,
    val name: String? = null,
    val online: Boolean? = null,
    val lastSeenAt: String? = null,
    val readAt: String? = null,
    val title: String? = null,
    val memberCount: Int? = null,
)
