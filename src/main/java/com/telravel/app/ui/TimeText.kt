/*
 * Turns server timestamp strings into short display text in Shanghai local time. Both formatters
 * call parseServerTime first. When parsing fails they fall back to trimming the raw string, and
 * they return an empty string for years before 2000.
 */
package com.telravel.app.ui

import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Server timestamps are converted to and shown in Asia/Shanghai time.
private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
private val MD = DateTimeFormatter.ofPattern("MM-dd")
private val YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd")

fun parseServerTime(raw: String): LocalDateTime? {
    if (raw.isBlank()) return null
    val s = raw.trim()
    // Timestamps with an offset are shifted to Shanghai time. A string without an offset is parsed
    // as is, and a space before the time is accepted.
    return runCatching {
        OffsetDateTime.parse(s).atZoneSameInstant(ZONE).toLocalDateTime()
    }.recoverCatching {
        LocalDateTime.parse(s.replace(' ', 'T')) // naive, no zone
    }.getOrNull()
}

/** Clock time (HH:mm) only. */
fun clockOf(raw: String): String {
    // Unparseable input falls back to its last five characters.
    val t = parseServerTime(raw) ?: return raw.replace("T", " ").takeLast(5)
    if (t.year < 2000) return "" // unset time
    return t.format(HHMM)
}

/** Human-relative time:
 *  "刚刚 / N分钟前 / HH:mm / 昨天 HH:mm / MM-dd / yyyy-MM-dd". */
fun relativeTime(raw: String): String {
    val t = parseServerTime(raw) ?: return raw.replace("T", " ").take(16)
    if (t.year < 2000) return "" // unset time
    val now = LocalDateTime.now(ZONE)
    // For example, a time 90 minutes earlier on the same date gives mins 90 and reaches the HH:mm
    // branch.
    val mins = Duration.between(t, now).toMinutes()
    return when {
        mins < 0 -> clockOf(raw) // future — just show the time
        mins < 1 -> "刚刚"
        mins < 60 -> "${mins}分钟前"
        t.toLocalDate() == now.toLocalDate() -> t.format(HHMM)
        t.toLocalDate() == now.toLocalDate().minusDays(1) -> "昨天 ${t.format(HHMM)}"
        t.year == now.year -> t.format(MD)
        else -> t.format(YMD)
    }
}
