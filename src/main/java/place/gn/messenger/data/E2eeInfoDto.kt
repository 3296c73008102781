package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** A chat's E2EE recipients: every member device a message is sealed for. */
@Serializable
data class E2eeInfoDto(
    val devices: List<DeviceKeyDto>,
)
