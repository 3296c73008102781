package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** Preview of the chat behind an invite: title, member count and whether the user already belongs to it. */
@Serializable data class InvitePreviewDto(val chatId: String, val title: String, val memberCount: Int, val isMember: Boolean = false)
