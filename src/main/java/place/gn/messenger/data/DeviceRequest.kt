package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** Body of registerDevice/unregisterDevice: the device's FCM push token. */
@Serializable
data class DeviceRequest(
    val token: String,
)
