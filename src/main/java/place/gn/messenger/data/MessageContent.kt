package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** Message body: optional text + optional attachment. */
@Serializable
data class MessageContent(
    val text: String = "",
    val attachment: AttachmentDto? = null
)
