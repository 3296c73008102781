package place.gn.stub

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** A refused request: answered as {"code","message"} with [status]. */
internal class Fail(val status: HttpStatusCode, val code: String, message: String) : Exception(message)

private fun badRequest(message: String) = Fail(HttpStatusCode.BadRequest, "bad_request", message)
private fun notFound(message: String) = Fail(HttpStatusCode.NotFound, "not_found", message)
private fun forbidden(message: String) = Fail(HttpStatusCode.Forbidden, "forbidden", message)

/** The capability App.kt registers with every device key (E2EE_MEDIA_CAP in the app's Models.kt). */
private const val E2EE_MEDIA_CAP = "e2ee-media-v1"
private val CODE_TTL: Duration = Duration.ofMinutes(10)
private val RESEND_COOLDOWN: Duration = Duration.ofSeconds(60)
private const val MAX_CODE_ATTEMPTS = 5
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** One open /ws socket; frames queue here and a coroutine of the socket sends them in order. */
internal class Conn(val userId: String, val deviceId: String?) {
    val out = Channel<String>(Channel.UNLIMITED)
}

private class User(val id: String, val email: String, var name: String, var lastSeenAt: Instant) {
    var salt = ByteArray(0)
    var hash = ByteArray(0)
    var verified = false
    var avatarColor: String? = null
    var avatar: ByteArray? = null
    var avatarVersion: String? = null
    var code: String? = null
    var codeSentAt: Instant = Instant.EPOCH
    var attempts = 0
    val blocks = LinkedHashMap<String, Instant>()   // blocked user id -> when
    val pushTokens = LinkedHashSet<String>()
    fun dto() = UserDto(id, email, name, avatarColor, avatarVersion)
    fun summary(role: String? = null) = UserSummaryDto(id, name, avatarColor, avatarVersion, role)
}

private class DeviceKey(
    val id: String, val userId: String, var publicKey: String, var name: String?, var caps: List<String>,
    val createdAt: Instant, var lastSeenAt: Instant,
)

private class Chat(val id: String, val type: String, var title: String, val createdAt: Instant) {
    val roles = LinkedHashMap<String, String>()          // member id -> "admin" | "member", in joining order
    val lastRead = HashMap<String, Instant>()            // member id -> read mark
    val verifiedNumber = HashMap<String, String>()       // member id -> the safety number they verified
}

private class Msg(
    val id: String, val chatId: String, val senderId: String, val body: String, val createdAt: Instant,
    val replyToId: String?, val e2ee: Boolean, val envelopes: List<EnvelopeDto>,
    val attachmentId: String?, val attachment: AttachmentDto?,
)

/**
 * All the server's state, in memory, behind one lock. Every public call takes the lock for its
 * whole run, so a request sees and leaves a consistent state; frames for /ws are queued while
 * holding it, which keeps their order the order of the changes.
 */
internal class Store(
    val publicBase: String,
    private val json: Json,
    private val mail: (email: String, code: String) -> Unit,
) {
    private val users = LinkedHashMap<String, User>()
    private val byEmail = HashMap<String, User>()
    private val tokens = HashMap<String, String>()                 // access token -> user id
    private val devices = LinkedHashMap<String, DeviceKey>()
    private val chats = LinkedHashMap<String, Chat>()
    private val messages = HashMap<String, MutableList<Msg>>()     // chat id -> messages, oldest first
    private val messageById = HashMap<String, Msg>()
    private val invites = HashMap<String, String>()                // invite token -> chat id
    private val files = HashMap<String, ByteArray>()
    private val reports = ArrayList<Pair<String, ReportRequest>>()  // reporter id, report
    private val conns = ArrayList<Conn>()
    private val random = SecureRandom()
    private var lastStamp = Instant.EPOCH

    private inline fun <T> tx(block: () -> T): T = synchronized(this) { block() }

    fun pushTokensOf(userId: String): Set<String> = tx { users[userId]?.pushTokens?.toSet().orEmpty() }

    fun reportReasons(targetUserId: String): List<String> =
        tx { reports.filter { it.second.targetUserId == targetUserId }.map { it.second.reason } }

    /** Strictly increasing, so "read up to readAt" and unread counts never tie with a later message. */
    private fun now(): Instant {
        val t = Instant.now().truncatedTo(ChronoUnit.MICROS)
        lastStamp = if (t.isAfter(lastStamp)) t else lastStamp.plus(1, ChronoUnit.MICROS)
        return lastStamp
    }

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    // ---- accounts --------------------------------------------------------------------------

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun sendCode(user: User) {
        user.code = "%06d".format(random.nextInt(1_000_000))
        user.codeSentAt = now()
        user.attempts = 0
        mail(user.email, user.code!!)
    }

    private fun issueToken(user: User): AuthResponse {
        val token = randomToken(32)
        tokens[token] = user.id
        return AuthResponse(token, user.dto())
    }

    fun register(r: RegisterRequest): OkResponse = tx {
        val email = r.email.trim().lowercase()
        if (!EMAIL.matches(email)) throw badRequest("Неверный адрес электронной почты.")
        if (r.name.isBlank()) throw badRequest("Укажите имя.")
        if (r.password.length < 6) throw badRequest("Пароль должен быть не короче 6 символов.")
        val existing = byEmail[email]
        if (existing?.verified == true) throw Fail(HttpStatusCode.Conflict, "email_taken", "Этот email уже зарегистрирован.")
        val user = existing ?: User(UUID.randomUUID().toString(), email, r.name.trim(), now()).also {
            users[it.id] = it
            byEmail[email] = it
        }
        user.name = r.name.trim()
        user.salt = ByteArray(16).also(random::nextBytes)
        user.hash = hash(r.password, user.salt)
        // Registering again before confirming keeps a code sent less than a minute ago.
        if (Duration.between(user.codeSentAt, now()) >= RESEND_COOLDOWN) sendCode(user)
        OkResponse("Код подтверждения отправлен на $email.")
    }

    fun resend(r: ResendRequest): OkResponse = tx {
        val user = byEmail[r.email.trim().lowercase()] ?: throw notFound("Аккаунт с таким email не найден.")
        if (user.verified) throw badRequest("Email уже подтверждён. Войдите.")
        val wait = RESEND_COOLDOWN - Duration.between(user.codeSentAt, now())
        if (!wait.isNegative && !wait.isZero) {
            throw Fail(HttpStatusCode.TooManyRequests, "too_soon", "Код уже отправлен. Повторите через ${wait.seconds + 1} с.")
        }
        sendCode(user)
        OkResponse("Новый код отправлен на ${user.email}.")
    }

    fun verify(r: VerifyRequest): AuthResponse = tx {
        val user = byEmail[r.email.trim().lowercase()] ?: throw notFound("Аккаунт с таким email не найден.")
        if (user.verified) throw badRequest("Email уже подтверждён. Войдите.")
        val tooMany = Fail(HttpStatusCode.TooManyRequests, "too_many_attempts", "Слишком много попыток. Запросите новый код.")
        val expired = Fail(HttpStatusCode.Gone, "code_expired", "Срок действия кода истёк. Запросите новый код.")
        val code = user.code ?: throw if (user.attempts >= MAX_CODE_ATTEMPTS) tooMany else expired
        if (Duration.between(user.codeSentAt, now()) > CODE_TTL) {
            user.code = null
            throw expired
        }
        if (r.code.trim() != code) {
            user.attempts++
            if (user.attempts >= MAX_CODE_ATTEMPTS) {
                user.code = null
                throw tooMany
            }
            throw Fail(HttpStatusCode.BadRequest, "invalid_code", "Неверный код.")
        }
        user.code = null
        user.verified = true
        issueToken(user)
    }

    fun login(r: LoginRequest): AuthResponse = tx {
        val user = byEmail[r.email.trim().lowercase()]
        if (user == null || !MessageDigest.isEqual(hash(r.password, user.salt), user.hash)) {
            throw Fail(HttpStatusCode.Unauthorized, "invalid_credentials", "Неверный email или пароль.")
        }
        if (!user.verified) throw Fail(HttpStatusCode.Forbidden, "email_not_verified", "Подтвердите email кодом из письма.")
        issueToken(user)
    }

    /** The user of an `Authorization: Bearer <token>` header (or a bare token from /ws). */
    fun auth(header: String?): String = tx { userOf(header?.removePrefix("Bearer ")?.trim()).id }

    private fun userOf(token: String?): User = token?.let { tokens[it] }?.let(users::get)
        ?: throw Fail(HttpStatusCode.Unauthorized, "unauthorized", "Сессия истекла. Войдите снова.")

    private fun user(id: String): User = users[id]!!

    // ---- users, profile, blocks, reports, push tokens --------------------------------------

    fun users(me: String): List<UserSummaryDto> = tx {
        users.values.filter { it.verified && it.id != me }.sortedBy { it.name.lowercase() }.map { it.summary() }
    }

    fun updateProfile(me: String, r: UpdateProfileRequest): UserDto = tx {
        if (r.name.isBlank()) throw badRequest("Имя не может быть пустым.")
        user(me).apply { name = r.name.trim(); avatarColor = r.avatarColor?.takeIf { it.isNotBlank() } }.dto()
    }

    fun uploadAvatar(me: String, bytes: ByteArray): UserDto = tx {
        if (bytes.isEmpty()) throw badRequest("Пустое изображение.")
        user(me).apply {
            avatar = bytes
            avatarVersion = ((avatarVersion?.toLongOrNull() ?: 0) + 1).toString()
        }.dto()
    }

    fun avatar(userId: String): ByteArray = tx { users[userId]?.avatar ?: throw notFound("Фото не найдено.") }

    fun blocked(me: String): List<BlockedUserDto> = tx {
        user(me).blocks.map { (id, at) -> BlockedUserDto(id, user(id).name, at.toString()) }
    }

    fun block(me: String, r: BlockUserRequest): OkResponse = tx {
        if (r.userId == me) throw badRequest("Нельзя заблокировать себя.")
        if (users[r.userId]?.verified != true) throw notFound("Пользователь не найден.")
        user(me).blocks.putIfAbsent(r.userId, now())
        OkResponse("Пользователь заблокирован.")
    }

    fun unblock(me: String, userId: String): OkResponse = tx {
        user(me).blocks.remove(userId)
        OkResponse("Пользователь разблокирован.")
    }

    fun report(me: String, r: ReportRequest): OkResponse = tx {
        if (r.reason.isBlank()) throw badRequest("Укажите причину жалобы.")
        if (r.targetUserId != null && r.targetUserId !in users) throw notFound("Пользователь не найден.")
        reports += me to r
        OkResponse("Жалоба отправлена.")
    }

    fun pushToken(me: String, r: DeviceRequest, add: Boolean): OkResponse = tx {
        if (r.token.isBlank()) throw badRequest("Пустой токен устройства.")
        user(me).pushTokens.apply { if (add) add(r.token) else remove(r.token) }
        OkResponse(if (add) "Устройство зарегистрировано." else "Устройство отключено.")
    }

    // ---- device keys ------------------------------------------------------------------------

    fun registerKey(me: String, r: DeviceKeyRequest): OkResponse = tx {
        if (r.deviceId.isBlank() || r.publicKey.isBlank()) throw badRequest("Нужны id устройства и открытый ключ.")
        val existing = devices[r.deviceId]
        if (existing != null && existing.userId != me) throw forbidden("Устройство принадлежит другому пользователю.")
        val t = now()
        val key = existing ?: DeviceKey(r.deviceId, me, r.publicKey, r.name, r.caps, t, t).also { devices[it.id] = it }
        key.publicKey = r.publicKey
        key.name = r.name
        key.caps = r.caps
        key.lastSeenAt = t
        OkResponse("Ключ устройства сохранён.")
    }

    fun myDevices(me: String): List<DeviceDto> = tx {
        devices.values.filter { it.userId == me }.map {
            DeviceDto(it.id, it.name, it.caps, it.createdAt.toString(), it.lastSeenAt.toString(), fingerprint(it.publicKey))
        }
    }

    fun revokeDevice(me: String, deviceId: String): OkResponse = tx {
        devices[deviceId]?.takeIf { it.userId == me } ?: throw notFound("Устройство не найдено.")
        devices.remove(deviceId)
        OkResponse("Устройство отозвано.")
    }

    private fun memberDevices(chat: Chat) = devices.values.filter { it.userId in chat.roles }

    /**
     * End-to-end encryption of a chat (ChatDto.e2ee): the app seals text and attachments alike for
     * every device that /e2ee lists once this is true, and App.kt registers each key with
     * "e2ee-media-v1". So a chat is E2EE when every member has at least one device key and every
     * member device announces that capability; a member without keys, or a device that couldn't
     * open sealed media, keeps the chat in the clear. Worked out on each read, so it follows key
     * registration and revocation; the same rule for direct chats and groups.
     */
    private fun isE2ee(chat: Chat): Boolean {
        val keys = memberDevices(chat)
        return chat.roles.keys.all { id -> keys.any { it.userId == id } } && keys.all { E2EE_MEDIA_CAP in it.caps }
    }

    fun e2eeInfo(me: String, chatId: String): E2eeInfoDto = tx {
        E2eeInfoDto(memberDevices(member(chatId, me)).map { DeviceKeyDto(it.id, it.userId, it.publicKey, it.name, it.caps) })
    }

    // ---- safety number ----------------------------------------------------------------------

    private fun sha(algorithm: String, bytes: ByteArray): ByteArray = MessageDigest.getInstance(algorithm).digest(bytes)

    /** Short fingerprint: the first 8 bytes of SHA-256, as "ABCD 1234 EF56 7890". */
    private fun fingerprint(text: String): String =
        sha("SHA-256", text.toByteArray()).take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")

    /** 60 digits from SHA-512 over the members' device keys, sorted so every member gets the same number. */
    private fun safetyDigits(chat: Chat): String {
        val keys = memberDevices(chat).sortedWith(compareBy({ it.userId }, { it.id }))
        val digest = sha("SHA-512", keys.joinToString("\n") { "${it.userId}:${it.id}:${it.publicKey}" }.toByteArray())
        return (0 until 12).joinToString("") { i ->
            var v = 0L
            for (b in 0 until 5) v = (v shl 8) or (digest[i * 5 + b].toLong() and 0xff)
            (v % 100_000).toString().padStart(5, '0')
        }
    }

    fun safetyNumber(me: String, chatId: String): SafetyNumberDto = tx {
        val chat = member(chatId, me)
        val number = safetyDigits(chat)
        val formatted = number.chunked(5).joinToString(" ")
        SafetyNumberDto(
            number = number, formatted = formatted, safetyNumber = formatted, fingerprint = fingerprint(number),
            e2ee = isE2ee(chat), verified = chat.verifiedNumber[me] == number,
            devices = memberDevices(chat).map { SafetyDeviceDto(it.userId, user(it.userId).name, it.id, it.name, fingerprint(it.publicKey)) },
        )
    }

    /** A verification holds for the number it was given for; a changed key set makes the chat unverified again. */
    fun setVerified(me: String, chatId: String, verified: Boolean): OkResponse = tx {
        val chat = member(chatId, me)
        if (verified) chat.verifiedNumber[me] = safetyDigits(chat) else chat.verifiedNumber.remove(me)
        OkResponse(if (verified) "Код безопасности отмечен как проверенный." else "Отметка о проверке снята.")
    }

    // ---- chats ------------------------------------------------------------------------------

    private fun member(chatId: String, me: String): Chat {
        val chat = chats[chatId] ?: throw notFound("Чат не найден.")
        if (me !in chat.roles) throw forbidden("Вы не участник этого чата.")
        return chat
    }

    private fun adminGroup(chatId: String, me: String): Chat {
        val chat = member(chatId, me)
        if (chat.type != "group") throw badRequest("Это доступно только в группах.")
        if (chat.roles[me] != "admin") throw forbidden("Это может сделать только администратор группы.")
        return chat
    }

    private fun peerOf(chat: Chat, me: String): User? =
        if (chat.type == "direct") chat.roles.keys.firstOrNull { it != me }?.let(users::get) else null

    private fun online(userId: String) = conns.any { it.userId == userId }

    /** The chat list's line for a plain message: its text, or what its attachment is. */
    private fun preview(m: Msg): String {
        if (m.body.isNotBlank()) return m.body
        val a = m.attachment ?: return if (m.attachmentId != null) "Вложение" else ""
        return when (a.kind) {
            "image" -> "Фото"
            "video" -> "Видео"
            "voice" -> if (a.circle) "Голосовой кружок" else "Голосовое сообщение"
            else -> "Файл: ${a.name}"
        }
    }

    /** The chat as [me] sees it: a direct chat is titled by the peer, unread and verified are per viewer. */
    private fun view(chat: Chat, me: String): ChatDto {
        val list = messages[chat.id].orEmpty()
        val last = list.lastOrNull()
        val peer = peerOf(chat, me)
        val peerOnline = peer != null && online(peer.id)
        val readAt = chat.lastRead[me]
        return ChatDto(
            id = chat.id, title = peer?.name ?: chat.title, type = chat.type,
            lastMessage = last?.takeIf { !it.e2ee }?.let(::preview), lastMessageAt = last?.createdAt?.toString(),
            memberCount = chat.roles.size,
            unreadCount = list.count { it.senderId != me && (readAt == null || it.createdAt.isAfter(readAt)) },
            peerId = peer?.id, peerOnline = peerOnline,
            peerLastSeenAt = peer?.takeIf { !peerOnline }?.lastSeenAt?.toString(),
            peerAvatarColor = peer?.avatarColor, peerAvatarVersion = peer?.avatarVersion,
            readReceiptsEnabled = chat.type == "direct", e2ee = isE2ee(chat),
            lastMessageEncrypted = last?.e2ee == true, myRole = chat.roles[me],
            verified = chat.verifiedNumber[me] == safetyDigits(chat),
        )
    }

    /** A direct chat with a peer that [me] blocked stays out of the list until the unblock. */
    fun chats(me: String): List<ChatDto> = tx {
        chats.values.filter { me in it.roles && peerOf(it, me)?.id !in user(me).blocks }
            .sortedByDescending { messages[it.id]?.lastOrNull()?.createdAt ?: it.createdAt }
            .map { view(it, me) }
    }

    fun chat(me: String, chatId: String): ChatDto = tx { view(member(chatId, me), me) }

    fun createDirect(me: String, r: CreateChatRequest): ChatDto = tx {
        if (r.peerId == me) throw badRequest("Нельзя начать чат с самим собой.")
        if (users[r.peerId]?.verified != true) throw notFound("Пользователь не найден.")
        val existing = chats.values.firstOrNull { it.type == "direct" && it.roles.keys == setOf(me, r.peerId) }
        val chat = existing ?: Chat(UUID.randomUUID().toString(), "direct", "", now()).also {
            it.roles[me] = "member"
            it.roles[r.peerId] = "member"
            chats[it.id] = it
            chatUpdated(it)
        }
        view(chat, me)
    }

    fun createGroup(me: String, r: CreateGroupRequest): ChatDto = tx {
        if (r.title.isBlank()) throw badRequest("Укажите название группы.")
        val others = r.memberIds.distinct() - me
        if (others.any { users[it]?.verified != true }) throw notFound("Пользователь не найден.")
        val chat = Chat(UUID.randomUUID().toString(), "group", r.title.trim(), now())
        chat.roles[me] = "admin"   // the creator runs the group
        others.forEach { chat.roles[it] = "member" }
        chats[chat.id] = chat
        chatUpdated(chat)
        view(chat, me)
    }

    fun members(me: String, chatId: String): List<UserSummaryDto> = tx {
        member(chatId, me).roles.map { (id, role) -> user(id).summary(role) }
    }

    fun addMembers(me: String, chatId: String, r: AddMembersRequest): ChatDto = tx {
        val chat = adminGroup(chatId, me)
        val added = r.memberIds.distinct().filter { it !in chat.roles }
        if (added.any { users[it]?.verified != true }) throw notFound("Пользователь не найден.")
        val t = now()
        added.forEach { chat.roles[it] = "member"; chat.lastRead[it] = t }
        chatUpdated(chat)
        view(chat, me)
    }

    fun rename(me: String, chatId: String, r: RenameChatRequest): ChatDto = tx {
        val chat = adminGroup(chatId, me)
        if (r.title.isBlank()) throw badRequest("Название не может быть пустым.")
        chat.title = r.title.trim()
        chatUpdated(chat)
        view(chat, me)
    }

    fun setRole(me: String, chatId: String, userId: String, r: MemberRoleRequest): OkResponse = tx {
        val chat = adminGroup(chatId, me)
        if (r.role != "admin" && r.role != "member") throw badRequest("Роль может быть admin или member.")
        if (userId !in chat.roles) throw notFound("Участник не найден.")
        chat.roles[userId] = r.role
        chatUpdated(chat)
        OkResponse("Роль изменена.")
    }

    fun removeMember(me: String, chatId: String, userId: String): ChatDto = tx {
        val chat = adminGroup(chatId, me)
        if (userId == me) throw badRequest("Чтобы выйти из группы, покиньте её.")
        if (userId !in chat.roles) throw notFound("Участник не найден.")
        drop(chat, userId)
        view(chat, me)
    }

    fun leave(me: String, chatId: String): OkResponse = tx {
        val chat = member(chatId, me)
        if (chat.type != "group") throw badRequest("Из личного чата выйти нельзя.")
        drop(chat, me)
        OkResponse("Вы вышли из группы.")
    }

    /** Takes [userId] out of [chat]; a group left without an admin gets its oldest member as one, an empty one goes. */
    private fun drop(chat: Chat, userId: String) {
        val before = chat.roles.keys.toList()
        chat.roles.remove(userId)
        chat.lastRead.remove(userId)
        chat.verifiedNumber.remove(userId)
        if (chat.roles.isNotEmpty() && "admin" !in chat.roles.values) chat.roles[chat.roles.keys.first()] = "admin"
        control(before, ControlEventDto("removed", chatId = chat.id, userId = userId))
        if (chat.roles.isEmpty()) {
            chats.remove(chat.id)
            messages.remove(chat.id)?.forEach { messageById.remove(it.id) }
            invites.values.removeAll { it == chat.id }
        } else {
            chatUpdated(chat)
        }
    }

    fun markRead(me: String, chatId: String): OkResponse = tx {
        val chat = member(chatId, me)
        val t = now()
        chat.lastRead[me] = t
        control(chat.roles.keys, ControlEventDto("read", chatId = chat.id, userId = me, readAt = t.toString()))
        OkResponse("Прочитано.")
    }

    fun typing(me: String, chatId: String): OkResponse = tx {
        val chat = member(chatId, me)
        control(chat.roles.keys - me, ControlEventDto("typing", chatId = chat.id, userId = me, name = user(me).name))
        OkResponse("Печатает.")
    }

    // ---- invites ----------------------------------------------------------------------------

    fun createInvite(me: String, chatId: String): InviteDto = tx {
        val chat = adminGroup(chatId, me)
        val token = randomToken(24)   // 32 base64url characters, what InviteLink accepts
        invites[token] = chat.id
        InviteDto(chat.id, chat.title, token, "$publicBase/invite/$token")
    }

    private fun invited(token: String): Chat =
        invites[token]?.let(chats::get) ?: throw notFound("Приглашение недействительно.")

    fun invitePreview(me: String, token: String): InvitePreviewDto = tx {
        val chat = invited(token)
        InvitePreviewDto(chat.id, chat.title, chat.roles.size, me in chat.roles)
    }

    fun joinInvite(me: String, token: String): ChatDto = tx {
        val chat = invited(token)
        if (me !in chat.roles) {
            chat.roles[me] = "member"
            chat.lastRead[me] = now()
            chatUpdated(chat)
        }
        view(chat, me)
    }

    // ---- messages ---------------------------------------------------------------------------

    /** The message as [me]'s device [deviceId] gets it: of an E2EE message only that device's envelope. */
    private fun view(m: Msg, me: String, deviceId: String?): MessageDto {
        val sender = users[m.senderId]
        val reply = m.replyToId?.let(messageById::get)
        val chat = chats[m.chatId]
        return MessageDto(
            id = m.id, chatId = m.chatId, senderId = m.senderId, senderName = sender?.name ?: "",
            body = if (m.e2ee) "" else m.body, createdAt = m.createdAt.toString(),
            replyToId = m.replyToId, replyToSenderName = reply?.let { users[it.senderId]?.name },
            replyToBody = reply?.takeIf { !it.e2ee }?.body,
            readByPeer = m.senderId == me && chat != null &&
                chat.lastRead.any { (id, at) -> id != me && !at.isBefore(m.createdAt) },
            encVersion = if (m.e2ee) 1 else 0,
            envelopes = if (m.e2ee) m.envelopes.filter { it.deviceId == deviceId } else emptyList(),
            senderAvatarVersion = sender?.avatarVersion, attachmentId = m.attachmentId, attachment = m.attachment,
        )
    }

    fun messages(me: String, chatId: String, deviceId: String?): List<MessageDto> = tx {
        messages[member(chatId, me).id].orEmpty().map { view(it, me, deviceId) }
    }

    fun lastMessage(me: String, chatId: String, deviceId: String?): List<MessageDto> = tx {
        listOfNotNull(messages[member(chatId, me).id]?.lastOrNull()?.let { view(it, me, deviceId) })
    }

    fun send(me: String, chatId: String, r: SendMessageRequest): MessageDto = tx {
        val chat = member(chatId, me)
        if (peerOf(chat, me)?.blocks?.containsKey(me) == true) {
            throw Fail(HttpStatusCode.Forbidden, "blocked", "Собеседник ограничил отправку вам сообщений.")
        }
        val e2ee = r.encVersion == 1
        val attachmentId = r.attachmentId ?: r.attachment?.fileId
        if (e2ee && r.envelopes.isEmpty()) throw badRequest("Нет зашифрованных копий для устройств.")
        if (!e2ee && r.body.isBlank() && attachmentId == null) throw badRequest("Пустое сообщение.")
        if (r.replyToId != null && messageById[r.replyToId]?.chatId != chat.id) throw notFound("Сообщение для ответа не найдено.")
        if (attachmentId != null && attachmentId !in files) throw notFound("Файл не найден.")
        val t = now()
        val m = Msg(UUID.randomUUID().toString(), chat.id, me, if (e2ee) "" else r.body, t, r.replyToId, e2ee,
            if (e2ee) r.envelopes else emptyList(), attachmentId, r.attachment)
        messages.getOrPut(chat.id) { mutableListOf() } += m
        messageById[m.id] = m
        r.senderDeviceId?.let(devices::get)?.takeIf { it.userId == me }?.lastSeenAt = t
        emit(chat.roles.keys) { json.encodeToString(MessageDto.serializer(), view(m, it.userId, it.deviceId)) }
        view(m, me, r.senderDeviceId)
    }

    // ---- files ------------------------------------------------------------------------------

    fun upload(bytes: ByteArray): FileDto = tx {
        if (bytes.isEmpty()) throw badRequest("Пустой файл.")
        val id = UUID.randomUUID().toString()
        files[id] = bytes
        FileDto(id, bytes.size.toLong(), sha("SHA-256", bytes).joinToString("") { "%02x".format(it) })
    }

    /**
     * Any signed-in user may fetch a file by its id: the ids are random UUIDs, the contents are
     * sealed by the app, and the thumbnail of an E2EE attachment is named only inside its envelope,
     * so the server could not tell which chat it belongs to.
     */
    fun file(id: String): ByteArray = tx { files[id] ?: throw notFound("Файл не найден.") }

    // ---- /ws --------------------------------------------------------------------------------

    private fun emit(to: Collection<String>, frame: (Conn) -> String) {
        for (c in conns) if (c.userId in to) c.out.trySend(frame(c))
    }

    private fun control(to: Collection<String>, event: ControlEventDto) {
        val text = json.encodeToString(ControlEventDto.serializer(), event)
        emit(to) { text }
    }

    /** Title and member count to every member, the title as each of them sees it. */
    private fun chatUpdated(chat: Chat) = emit(chat.roles.keys) {
        val event = ControlEventDto("chat_updated", chatId = chat.id,
            title = peerOf(chat, it.userId)?.name ?: chat.title, memberCount = chat.roles.size)
        json.encodeToString(ControlEventDto.serializer(), event)
    }

    /** Presence goes to everyone who shares a chat with [user]. */
    private fun presence(user: User, online: Boolean) {
        val contacts = chats.values.filter { user.id in it.roles }.flatMap { it.roles.keys }.toSet() - user.id
        control(contacts, ControlEventDto("presence", userId = user.id, online = online,
            lastSeenAt = if (online) null else user.lastSeenAt.toString()))
    }

    /** Opens a socket for the token's user, or null for a bad token; the first socket brings the user online. */
    fun connect(token: String?, deviceId: String?): Conn? = tx {
        val user = runCatching { userOf(token) }.getOrNull() ?: return@tx null
        val first = !online(user.id)
        val conn = Conn(user.id, deviceId)
        conns += conn
        deviceId?.let(devices::get)?.takeIf { it.userId == user.id }?.lastSeenAt = now()
        if (first) presence(user, true)
        conn
    }

    fun disconnect(conn: Conn) = tx {
        conns.remove(conn)
        conn.out.close()
        if (!online(conn.userId)) {
            val user = user(conn.userId)
            user.lastSeenAt = now()
            presence(user, false)
        }
    }
}
