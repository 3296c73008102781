package place.gn.messenger.data

import io.ktor.client.plugins.websocket.webSocket
import kotlinx.coroutines.channels.ProducerScope

/**
 * One WebSocket connection's lifetime: open the socket, then hand its frames to a
 * [WsEventReader] that forwards each decoded `WsEvent` to the [scope] consumer.
 */
internal class EventStreamConnection(
    private val scope: ProducerScope<WsEvent>,
    private val deviceId: String?,
    private val api: Api,
    private val token: String,
) {
    suspend fun run() {
        // The device id is only sent when one is known.
        val deviceQuery = deviceId?.let { "&deviceId=$it" } ?: ""
        // The token and device id are put into the query as-is, so they must already be URL-safe.
        api.client.webSocket("${api.wsBase}/ws?token=$token$deviceQuery") {
            // run returns only once the reader finishes, when the peer closes the session.
            WsEventReader(scope, api).read(this)
        }
    }
}
