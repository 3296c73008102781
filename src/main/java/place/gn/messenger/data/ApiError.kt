package place.gn.messenger.data

import kotlinx.serialization.Serializable

/** The server's error body: {"code":"...","message":"..."}. */
@Serializable data class ApiError(val code: String, val message: String)
