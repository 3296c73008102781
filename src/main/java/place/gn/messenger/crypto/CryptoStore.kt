package place.gn.messenger.crypto

import android.content.Context
import android.os.Build
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

/**
 * Keeps one device id and P-256 key pair per account in the app's private preferences, so the
 * identity survives restarts and the server keeps addressing envelopes to the same key.
 */
class CryptoStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("gn_crypto", Context.MODE_PRIVATE)

    /** This device's id for the account, made once. Cheap: no key is generated here. */
    fun deviceId(userId: String): String {
        synchronized(lock) {
            prefs.getString("$userId.deviceId", null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("$userId.deviceId", id).commit()
            return id
        }
    }

    /** The identity for the account, created on first use. */
    fun identity(userId: String): LocalIdentity {
        synchronized(lock) {
            val deviceId = deviceId(userId)
            val pub = prefs.getString("$userId.publicKey", null)
            val priv = prefs.getString("$userId.privateKey", null)
            if (pub != null && priv != null) {
                val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv)))
                return LocalIdentity(deviceId, pub, Build.MODEL, key)
            }
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val publicKey = Base64.getEncoder().encodeToString(kp.public.encoded)
            // commit, not apply: App.kt registers the key right after, and it must not be lost to a crash.
            prefs.edit()
                .putString("$userId.publicKey", publicKey)
                .putString("$userId.privateKey", Base64.getEncoder().encodeToString(kp.private.encoded))
                .commit()
            return LocalIdentity(deviceId, publicKey, Build.MODEL, kp.private)
        }
    }

    private companion object {
        // Every screen makes its own store over the same preferences; one lock keeps two of them
        // from creating two different key pairs for one account.
        val lock = Any()
    }
}
