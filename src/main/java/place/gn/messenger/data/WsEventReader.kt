package place.gn.messenger.data

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drains a live WebSocket session and forwards each decoded [WsEvent] to [scope], dropping
 * frames that don't parse to a known event type. Returns when the peer closes the session.
 */
internal class WsEventReader(
    private val scope: ProducerScope<WsEvent>,
    private val api: Api,
) {
    suspend fun read(session: DefaultClientWebSocketSession) {
        for (frame in session.incoming) {
            if (frame is Frame.Text) {
                val text = frame.readText()
                // trySend never suspends, so an event the channel can't take right now is not
                // delivered and the failure is ignored.
                parse(text)?.let { scope.trySend(it) }

                // A frame we can't interpret is dropped rather than forwarded.
            }
        }
    }

    /**
     * Route a frame to a [WsEvent]. Frames carrying a `type` tag route to a typed control
     * event by that tag; *untagged* frames are messages, decoded directly as a [MessageDto].
     * Returns null for a frame that isn't a JSON object, for an untagged frame that isn't a
     * message and for any tagged frame whose type is unknown or whose fields are incomplete.
     */
    private fun parse(text: String): WsEvent? {
        // Malformed JSON and valid JSON that isn't an object both end here as null.
        val obj = runCatching { api.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return null
        // A missing or JSON-null type sends the frame down the message path.
        val type = obj["type"]
            ?.jsonPrimitive
            ?.contentOrNull
            ?: return delivery(text)
        // Each branch decodes the whole frame again and needs all of that event's fields; only
        // lastSeenAt may be absent.
        return when (type) {
            "presence" -> control(text)
                ?.takeIf { it.userId != null && it.online != null }
                ?.let { WsEvent.Presence(it.userId!!, it.online!!, it.lastSeenAt) }

            "chat_updated" -> control(text)
                ?.takeIf { it.chatId != null && it.title != null && it.memberCount != null }
                ?.let { WsEvent.ChatUpdated(it.chatId!!, it.title!!, it.memberCount!!) }

            "typing" -> control(text)
                ?.takeIf { it.chatId != null && it.userId != null && it.name != null }
                ?.let { WsEvent.Typing(it.chatId!!, it.userId!!, it.name!!) }

            "read" -> control(text)
                ?.takeIf { it.chatId != null && it.userId != null && it.readAt != null }
                ?.let { WsEvent.Read(it.chatId!!, it.userId!!, it.readAt!!) }

            "removed" -> control(text)
                ?.takeIf { it.chatId != null && it.userId != null }
                ?.let { WsEvent.Removed(it.chatId!!, it.userId!!) }

            else -> null
        }
    }

    /**
     * A `type`-less frame: decoded as a [MessageDto] and routed as a message. A frame that
     * isn't a message-shaped object is dropped.
     */
    private fun delivery(text: String): WsEvent? {
        // Any decode failure, such as a missing required field, becomes null instead of throwing.
        val dto = runCatching {
            api.json.decodeFromString(MessageDto.serializer(), text)
        }.getOrNull() ?: return null
        return WsEvent.Message(dto)
    }

    /**
     * Null when the frame doesn't decode; the callers then check which fields are present.
     */
    private fun control(text: String): ControlEventDto? = runCatching {
        api.json.decodeFromString(ControlEventDto.serializer(), text)
    }.getOrNull()
}
