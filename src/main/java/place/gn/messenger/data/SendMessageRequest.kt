package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** Отправка сообщения: [body], необязательный [replyToId], версия шифрования [encVersion],
 *  [envelopes] по устройствам, [senderDeviceId] устройства-отправителя и вложение —
 *  ссылкой [attachmentId] или целиком [attachment]. */
@Serializable
data class SendMessageRequest(
    val body: String = "",
    val replyToId: String? = null,
    val encVersion: Int = 0,
    val envelopes: List<EnvelopeDto> = emptyList(),
    val senderDeviceId: String? = null,
    val attachmentId: String? = null,
    val attachment: AttachmentDto? = null,
)
