package place.gn.messenger.ui

import place.gn.messenger.data.ChatDto

/** Что можно открыть из списка/комнаты (внутри залогиненного пространства). */
sealed interface ChatNav {
    data object Chats : ChatNav
    data object Users : ChatNav
    data object Devices : ChatNav
    data object Profile : ChatNav
    /** создание группы. */
    data object GroupCreate : ChatNav
    /**
     * Room, GroupMembers, GroupAdd and SafetyNumber carry the whole ChatDto, not just an id.
     */
    data class Room(val chat: ChatDto) : ChatNav
    /** экран «участники группы». */
    data class GroupMembers(val chat: ChatDto) : ChatNav

    /** «добавить в группу». */
    data class GroupAdd(val chat: ChatDto) : ChatNav
    /** приглашение по ссылке: пришли по токену. */
    data class JoinInvite(val token: String) : ChatNav

    /** сверка номеров безопасности с контактом — по чату. */
    data class SafetyNumber(val chat: ChatDto) : ChatNav
}
