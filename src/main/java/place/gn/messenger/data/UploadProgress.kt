package place.gn.messenger.data

import io.ktor.client.content.ProgressListener

/**
 * Reports upload progress to [onProgress] as a fraction clamped to 0..1; nothing is reported
 * while the total size is unknown or zero.
 */
internal fun uploadProgressListener(onProgress: (Float) -> Unit): ProgressListener =
    ProgressListener { bytesSent, contentLength ->
        if (contentLength != null && contentLength > 0L) {
            // Example: 512 of 2048 bytes reports 0.25; a bytesSent past the total still reports
            // 1.0.
            onProgress((bytesSent.toFloat() / contentLength).coerceIn(0.0f, 1.0f))
        }
    }
