package place.gn.messenger.crypto

import java.security.PrivateKey

/** This device's key-agreement identity for one account: what the server learns, plus the private half. */
class LocalIdentity(
    val deviceId: String,
    /** Base64 X.509 SubjectPublicKeyInfo of the P-256 key, as registered with the server. */
    val publicKey: String,
    val name: String,
    internal val privateKey: PrivateKey,
)
