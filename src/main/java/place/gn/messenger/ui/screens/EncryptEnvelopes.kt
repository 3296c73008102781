package place.gn.messenger.ui.screens

import place.gn.messenger.crypto.EnvelopeCrypto
import place.gn.messenger.data.ChatDto
import place.gn.messenger.data.DeviceKeyDto
import place.gn.messenger.data.E2eeInfoDto
import place.gn.messenger.data.EnvelopeDto

/** Seals one chat's payload into a per-device envelope for every recipient device. */
fun encryptEnvelopes(e2ee: E2eeInfoDto, chat: ChatDto, body: String): List<EnvelopeDto> =
    e2ee.devices.map { d: DeviceKeyDto ->
        val env = EnvelopeCrypto.encryptFor(chat.id, body, d.id, d.publicKey)
        // Copies the sealed fields one to one. Output keeps the order of e2ee.devices, and no
        // devices gives an empty list.
        EnvelopeDto(env.deviceId, env.ephemeralKey, env.salt, env.iv, env.ciphertext)
    }
