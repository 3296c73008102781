package place.gn.messenger.crypto

/** One device's sealed ciphertext, with the ephemeral key, salt and IV needed to open it. */
internal data class SealedEnvelope(
    val deviceId: String,
    val ephemeralKey: String,
    val salt: String,
    val iv: String,
    val ciphertext: String,
)
