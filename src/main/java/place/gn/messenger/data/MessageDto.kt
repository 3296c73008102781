/*
 * A serializable chat message that carries sender, body, reply preview, peer read state,
 * encryption envelopes and an optional attachment.
 */
package place.gn.messenger.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then fall back to null, false,
 * zero or an empty list.
 */
@Serializable
data class MessageDto(
    val id: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    val createdAt: String,
    val replyToId: String? = null,
    val replyToSenderName: String? = null,
    val replyToBody: String? = null,
    val readByPeer: Boolean = false,
    val encVersion: Int = 0,
    val envelopes: List<EnvelopeDto> = emptyList(),
    val senderAvatarVersion: String? = null,
    val attachmentId: String? = null,
    val attachment: AttachmentDto? = null,
)
