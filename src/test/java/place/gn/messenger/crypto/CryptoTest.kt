/*
 * Round-trip tests for envelope and file encryption. seal encrypts for one identity and repacks
 * the result into the EnvelopeDto that decrypt takes; refused passes only when its block throws.
 * The tests check that an envelope is bound to its device and chat id, that an altered ciphertext
 * is rejected, that one file key serves two payloads, and that an identity survives a new
 * CryptoStore.
 */
package place.gn.messenger.crypto

import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import place.gn.messenger.data.EnvelopeDto

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun seal(chatId: String, body: String, to: LocalIdentity) =
        EnvelopeCrypto.encryptFor(chatId, body, to.deviceId, to.publicKey)
            .let { EnvelopeDto(it.deviceId, it.ephemeralKey, it.salt, it.iv, it.ciphertext) }

    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test fun envelopeOpensOnlyForItsDeviceAndChat() {
        val store = CryptoStore(context)
        val me = store.identity("alice")
        val env = seal("chat-1", "привет", me)
        assertEquals("привет", EnvelopeCrypto.decrypt("chat-1", env, me))
        // bob is a separate identity, so his key must not open an envelope sealed for alice.
        refused { EnvelopeCrypto.decrypt("chat-1", env, store.identity("bob")) }
        refused { EnvelopeCrypto.decrypt("chat-2", env, me) }
        // Adds 1 to the first ciphertext byte and re-encodes it; decrypt must refuse the altered
        // envelope.
        val bytes = Base64.getDecoder().decode(env.ciphertext).also { it[0] = (it[0] + 1).toByte() }
        refused { EnvelopeCrypto.decrypt("chat-1", env.copy(ciphertext = Base64.getEncoder().encodeToString(bytes)), me) }
    }

    @Test fun fileAndThumbRoundTripUnderOneKey() {
        val data = ByteArray(5000) { it.toByte() }
        val file = FileCrypto.encrypt(data)
        // The thumbnail reuses file.key but gets its own iv, and decrypt is given thumb.iv to
        // match.
        val thumb = FileCrypto.encrypt(byteArrayOf(1, 2, 3), file.key)
        assertArrayEquals(data, FileCrypto.decrypt(file.bytes, file.key, file.iv))
        assertArrayEquals(byteArrayOf(1, 2, 3), FileCrypto.decrypt(thumb.bytes, file.key, thumb.iv))
    }

    @Test fun identitySurvivesNewStore() {
        val first = CryptoStore(context).identity("carol")
        val again = CryptoStore(context)
        assertEquals(first.deviceId, again.deviceId("carol"))
        // An envelope sealed for the first identity must open with the identity loaded from the
        // new store.
        assertEquals("x", EnvelopeCrypto.decrypt("c", seal("c", "x", first), again.identity("carol")))
    }
}
