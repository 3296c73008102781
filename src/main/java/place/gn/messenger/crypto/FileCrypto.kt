package place.gn.messenger.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM for attachments: the server only ever stores ciphertext. Keys and IVs travel base64. */
object FileCrypto {
    /** Ciphertext plus the base64 key and IV that go into AttachmentDto.key / iv (or thumbIv). */
    class Encrypted(val bytes: ByteArray, val key: String, val iv: String)

    private val random = SecureRandom()

    internal fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /** A fresh random key and IV for each file. */
    fun encrypt(bytes: ByteArray): Encrypted =
        encrypt(bytes, Base64.getEncoder().encodeToString(randomBytes(32)))

    /** Same key, its own IV: the thumbnail is sealed under its file's key (see MediaCache.getThumb). */
    fun encrypt(bytes: ByteArray, key: String): Encrypted {
        val iv = randomBytes(12)
        val out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(bytes)
        return Encrypted(out, key, Base64.getEncoder().encodeToString(iv))
    }

    /** Throws if the key or IV is wrong or the bytes were altered (GCM tag). */
    fun decrypt(bytes: ByteArray, key: String, iv: String): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(iv)).doFinal(bytes)

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), GCMParameterSpec(128, iv))
        }
}
