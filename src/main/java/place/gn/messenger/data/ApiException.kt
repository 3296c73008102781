package place.gn.messenger.data

/** A failed server call: [code] is the server's error code, or "http_<status>" without one. */
class ApiException(val code: String, message: String) : Exception(message)
