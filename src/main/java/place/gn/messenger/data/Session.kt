/*
 * Keeps the access token and current user in memory and mirrors them to private SharedPreferences,
 * storing the user as JSON; save, updateUser and clear set the fields first, then persist
 * asynchronously with apply.
 */
package place.gn.messenger.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Токен доступа и текущий пользователь, переживают перезапуск. */
class Session(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("gn_session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    var token: String? = prefs.getString(KEY_TOKEN, null)
        private set
    var user: UserDto? = prefs.getString(KEY_USER, null)
        ?.let { runCatching { json.decodeFromString<UserDto>(it) }.getOrNull() }
        private set

    fun save(auth: AuthResponse) {
        token = auth.accessToken
        user = auth.user
        prefs.edit()
            .putString(KEY_TOKEN, auth.accessToken)
            .putString(KEY_USER, json.encodeToString(auth.user))
            .apply()
    }

    /** Обновить сохранённого пользователя. */
    fun updateUser(updated: UserDto) {
        user = updated
        prefs.edit().putString(KEY_USER, json.encodeToString(updated)).apply()
    }

    fun clear() {
        token = null
        user = null
        // Clearing removes every key in this preferences file, not only the token and user.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
    }
}
