package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** Invite to a chat: the chat's id and title, the invite token and its link URL. */
@Serializable data class InviteDto(val chatId: String, val title: String, val token: String, val url: String)
