/*
 * Reads a whole recording file into memory at once.
 */
package place.gn.messenger.ui.screens

import java.io.File

/**
 * Any exception while reading, such as a missing file, becomes null.
 */
internal suspend fun readRecordingBytes(file: File): ByteArray? =
    runCatching { file.readBytes() }.getOrNull()
