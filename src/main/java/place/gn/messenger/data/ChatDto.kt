package place.gn.messenger.data

import kotlinx.serialization.Serializable

// DTO
@Serializable data class ChatDto(
    val id: String,
    val title: String,
    val type: String,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null,
    val memberCount: Int = 0,
    val unreadCount: Int = 0,
    val peerId: String? = null,      // id собеседника
    val peerOnline: Boolean = false, // онлайн ли собеседник
    val peerLastSeenAt: String? = null, // "последний раз в сети" собеседника
    val peerAvatarColor: String? = null, // цвет аватара собеседника
    val peerAvatarVersion: String? = null,
    val readReceiptsEnabled: Boolean = false, // статусы прочтения включены
    val e2ee: Boolean = false,        // этот чат зашифрован сквозным шифрованием
    val lastMessageEncrypted: Boolean = false, // последнее сообщение в чате зашифровано сквозным шифрованием
    val myRole: String? = null,      // наша роль в чате
    val verified: Boolean = false
)
