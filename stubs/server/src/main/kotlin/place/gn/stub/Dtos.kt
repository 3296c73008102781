package place.gn.stub

import kotlinx.serialization.Serializable

// Wire shapes of the app's data/ package: JSON field names are the property names there, so
// these mirror them one to one (only what the server reads or writes).

@Serializable internal data class ApiError(val code: String, val message: String)
@Serializable internal data class OkResponse(val message: String)

@Serializable internal data class RegisterRequest(val email: String, val name: String, val password: String)
@Serializable internal data class ResendRequest(val email: String)
@Serializable internal data class VerifyRequest(val email: String, val code: String)
@Serializable internal data class LoginRequest(val email: String, val password: String)
@Serializable internal data class AuthResponse(val accessToken: String, val user: UserDto)

@Serializable internal data class UserDto(
    val id: String, val email: String, val name: String,
    val avatarColor: String? = null, val avatarVersion: String? = null,
)
@Serializable internal data class UserSummaryDto(
    val id: String, val name: String,
    val avatarColor: String? = null, val avatarVersion: String? = null, val role: String? = null,
)
@Serializable internal data class UpdateProfileRequest(val name: String, val avatarColor: String? = null)

@Serializable internal data class CreateChatRequest(val peerId: String)
@Serializable internal data class CreateGroupRequest(val title: String, val memberIds: List<String>)
@Serializable internal data class AddMembersRequest(val memberIds: List<String>)
@Serializable internal data class RenameChatRequest(val title: String)
@Serializable internal data class MemberRoleRequest(val role: String)

@Serializable internal data class ChatDto(
    val id: String,
    val title: String,
    val type: String,
    val lastMessage: String? = null,
    val lastMessageAt: String? = null,
    val memberCount: Int = 0,
    val unreadCount: Int = 0,
    val peerId: String? = null,
    val peerOnline: Boolean = false,
    val peerLastSeenAt: String? = null,
    val peerAvatarColor: String? = null,
    val peerAvatarVersion: String? = null,
    val readReceiptsEnabled: Boolean = false,
    val e2ee: Boolean = false,
    val lastMessageEncrypted: Boolean = false,
    val myRole: String? = null,
    val verified: Boolean = false,
)

@Serializable internal data class EnvelopeDto(
    val deviceId: String, val ephemeralKey: String, val salt: String, val iv: String, val ciphertext: String,
)
@Serializable internal data class AttachmentDto(
    val fileId: String, val key: String, val iv: String,
    val name: String, val mime: String, val kind: String, val size: Long,
    val durationMs: Int? = null, val width: Int? = null, val height: Int? = null,
    val circle: Boolean = false,
    val thumbFileId: String? = null, val thumbIv: String? = null,
)

/** encVersion 1 is an E2EE message: empty body, one envelope per recipient device. */
@Serializable internal data class SendMessageRequest(
    val body: String = "",
    val replyToId: String? = null,
    val encVersion: Int = 0,
    val envelopes: List<EnvelopeDto> = emptyList(),
    val senderDeviceId: String? = null,
    val attachmentId: String? = null,
    val attachment: AttachmentDto? = null,
)

@Serializable internal data class MessageDto(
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

/** A tagged /ws frame (WsEventReader's ControlEventDto); absent fields are left out. */
@Serializable internal data class ControlEventDto(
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

@Serializable internal data class DeviceRequest(val token: String)
@Serializable internal data class DeviceKeyRequest(
    val deviceId: String, val publicKey: String, val name: String? = null, val caps: List<String> = emptyList(),
)
@Serializable internal data class DeviceKeyDto(
    val id: String, val userId: String, val publicKey: String, val name: String? = null, val caps: List<String> = emptyList(),
)
@Serializable internal data class E2eeInfoDto(val devices: List<DeviceKeyDto>)
@Serializable internal data class DeviceDto(
    val id: String, val name: String? = null, val caps: List<String> = emptyList(),
    val createdAt: String? = null, val lastSeenAt: String? = null, val fingerprint: String,
)
@Serializable internal data class SafetyDeviceDto(
    val userId: String, val userName: String, val deviceId: String, val name: String? = null, val fingerprint: String,
)
@Serializable internal data class SafetyNumberDto(
    val number: String,
    val formatted: String? = null,
    val safetyNumber: String,
    val fingerprint: String,
    val e2ee: Boolean,
    val verified: Boolean,
    val devices: List<SafetyDeviceDto>,
)

@Serializable internal data class BlockUserRequest(val userId: String)
@Serializable internal data class BlockedUserDto(val id: String, val name: String, val createdAt: String? = null)
@Serializable internal data class ReportRequest(
    val targetUserId: String? = null, val chatId: String? = null, val messageId: String? = null, val reason: String,
)

@Serializable internal data class InviteDto(val chatId: String, val title: String, val token: String, val url: String)
@Serializable internal data class InvitePreviewDto(val chatId: String, val title: String, val memberCount: Int, val isMember: Boolean = false)

@Serializable internal data class FileDto(val id: String, val size: Long, val sha256: String)
@Serializable internal data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val notes: String? = null)
