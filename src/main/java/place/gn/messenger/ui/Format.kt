/*
 * Turns server ISO-8601 timestamps, byte counts, millisecond durations, attachments and member
 * counts into short Russian display strings. The formatters below are built once with a Russian
 * locale and shared by every function. The timestamp functions convert the instant into the
 * device's default zone and compare its local date with today. Blank input or a parse failure
 * yields an empty string rather than an exception.
 */
package place.gn.messenger.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import place.gn.messenger.data.AttachmentDto

/**
 * DateTimeFormatter instances are immutable and thread-safe, so sharing these top-level values
 * across calls is fine.
 */
private val ru = Locale("ru", "RU")
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", ru)
private val dayFormat = DateTimeFormatter.ofPattern("d MMM", ru)
private val shortDateFormat = DateTimeFormatter.ofPattern("d.MM.yy", ru)

/** Время «последнего раза» для строки «был(а) …». */
fun formatLastSeen(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        val zone = ZoneId.systemDefault()
        val dt = Instant.parse(iso).atZone(zone)
        val today = LocalDate.now(zone)
        // Branch order matters: the yesterday check runs before the same-year check, so an instant
        // on December 31 viewed on January 1 gives "вчера" rather than a date.
        when {
            dt.toLocalDate() == today -> "был(а) в ${timeFormat.format(dt)}"
            dt.toLocalDate() == today.minusDays(1) -> "был(а) вчера"
            dt.year == today.year -> "был(а) " + dayFormat.format(dt)
            else -> "был(а) " + shortDateFormat.format(dt)
        }
    }.getOrDefault("")
}

/** Время последнего сообщения: время, «Вчера» или дата. */
fun formatChatTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        val zone = ZoneId.systemDefault()
        val dt = Instant.parse(iso).atZone(zone)
        val today = LocalDate.now(zone)
        when {
            dt.toLocalDate() == today -> timeFormat.format(dt)
            dt.toLocalDate() == today.minusDays(1) -> "Вчера"
            dt.year == today.year -> dayFormat.format(dt)
            else -> shortDateFormat.format(dt)
        }
    }.getOrDefault("")
}

/** Время отдельного сообщения. */
fun formatMessageTime(iso: String): String =
    runCatching { timeFormat.format(Instant.parse(iso).atZone(ZoneId.systemDefault())) }.getOrDefault("")

/** Размер файла: «12,3 КБ», «4,1 МБ», «850 Б». */
fun formatFileSize(bytes: Long): String = when {
    // Thresholds are binary; for example, 1536 bytes gives 1.5, shown as "1,5 КБ" because the
    // Russian locale uses a decimal comma.
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> String.format(ru, "%.1f КБ", bytes / 1024.0)
    else -> String.format(ru, "%.1f МБ", bytes / (1024.0 * 1024.0))
}

/** Длительность голосового «m:ss». */
fun formatVoiceDuration(millis: Int): String {
    // Integer division truncates, so 65999 ms becomes 65 s, giving "1:05"; negative input is
    // clamped to "0:00".
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

/** Текст сообщения: если он совпадает с подписью вложения, её не дублируем. */
fun attachmentCaption(body: String, attachment: AttachmentDto): String =
    if (body == attachmentLabel(attachment)) "" else body

/** Подпись для вложения. */
fun attachmentLabel(attachment: AttachmentDto): String = when (attachment.kind) {
    "image" -> "Фото"
    "video" -> "Видео"
    "voice" -> if (attachment.circle) "Голосовой кружок" else "Голосовое сообщение"
    else -> "Файл: ${attachment.name}"
}

/** Русское склонение слова «участник» для числа. */
fun membersLabel(count: Int): String {
    // Only the last one and two digits decide the word form: 21 has mod10 1 and mod100 21, giving
    // "участник", while 11 is excluded by mod100.
    val mod10 = count % 10
    val mod100 = count % 100
    val word = when {
        mod10 == 1 && mod100 != 11 -> "участник"
        // The mod100 test excludes 12 to 14, so 22 gives "участника" but 112 has mod100 12 and
        // falls through to "участников".
        mod10 in 2..4 && (mod100 < 12 || mod100 >= 15) -> "участника"
        else -> "участников"
    }
    return "$count $word"
}
