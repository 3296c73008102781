package place.gn.messenger.ui

import java.io.IOException
import place.gn.messenger.data.ApiException

/**
 * Russian sentence for an error shown to the user. Ktor's and OkHttp's timeouts, unknown host and
 * refused connections are all IOExceptions, so they share the "no connection" text.
 */
fun userMessage(e: Throwable): String = when (e) {
    is ApiException -> e.message ?: "Ошибка сервера."
    is IOException -> "Нет соединения с сервером. Проверьте интернет."
    else -> "Что-то пошло не так. Попробуйте ещё раз."
}

// Both forms are called; the JVM name keeps them apart.
@JvmName("userMessageOf")
fun Throwable.userMessage(): String = userMessage(this)
