package place.gn.messenger.crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import place.gn.messenger.data.EnvelopeDto

/**
 * One envelope per recipient device: ephemeral P-256 ECDH with the device's key, HKDF-SHA256 with
 * a random salt, then AES-256-GCM (FileCrypto's cipher). The chat id is in the HKDF info, so an
 * envelope replayed into another chat does not open.
 */
object EnvelopeCrypto {
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    internal fun encryptFor(chatId: String, body: String, deviceId: String, publicKey: String): SealedEnvelope {
        val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val salt = FileCrypto.randomBytes(32)
        val key = messageKey(eph.private, decodePublic(publicKey), salt, chatId)
        val sealed = FileCrypto.encrypt(body.toByteArray(Charsets.UTF_8), key)
        return SealedEnvelope(deviceId, b64.encodeToString(eph.public.encoded), b64.encodeToString(salt), sealed.iv, b64.encodeToString(sealed.bytes))
    }

    /** Opens the envelope addressed to this device; throws if it was not sealed for it, for this chat, or was altered. */
    fun decrypt(chatId: String, envelope: EnvelopeDto, identity: LocalIdentity): String {
        val key = messageKey(identity.privateKey, decodePublic(envelope.ephemeralKey), unb64.decode(envelope.salt), chatId)
        return String(FileCrypto.decrypt(unb64.decode(envelope.ciphertext), key, envelope.iv), Charsets.UTF_8)
    }

    private fun decodePublic(b64Key: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64.decode(b64Key)))

    // HKDF-SHA256 (RFC 5869) for one 32-byte block; returned base64, as FileCrypto takes keys.
    private fun messageKey(own: PrivateKey, peer: PublicKey, salt: ByteArray, chatId: String): String {
        val shared = KeyAgreement.getInstance("ECDH").run { init(own); doPhase(peer, true); generateSecret() }
        val prk = hmac(salt, shared)
        val okm = hmac(prk, "gn-envelope-v1:$chatId".toByteArray(Charsets.UTF_8) + 1.toByte())
        return b64.encodeToString(okm)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
}
