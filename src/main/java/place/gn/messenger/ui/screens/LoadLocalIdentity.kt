/*
 * Loads the user's identity from the store and returns null if the lookup throws.
 */
package place.gn.messenger.ui.screens

import place.gn.messenger.crypto.CryptoStore
import place.gn.messenger.crypto.LocalIdentity

suspend fun loadLocalIdentity(store: CryptoStore, userId: String): LocalIdentity? =
    runCatching { store.identity(userId) }.getOrNull()
