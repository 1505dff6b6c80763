/*
 * Turns feed date text into epoch milliseconds by trying formats from strictest to loosest: RFC
 * 1123, then looser RFC 822 patterns, then ISO-8601 instants, offset and offset-free forms. Each
 * attempt swallows its exception so the next one runs, and null means blank input or no match.
 */
package io.priratia.feedstand.feed

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Lenient date parsing for feed entries, RFC-822/ISO-8601 with fallback. */
object Dates {
    private val rfc822Variants = listOf(
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss zzz",
    )

    fun parse(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        try {
            return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        } catch (_: Exception) {
        }
        for (pattern in rfc822Variants) {
            try {
                // Each attempt builds a new formatter, so this shared object keeps no mutable
                // SimpleDateFormat state.
                return SimpleDateFormat(pattern, Locale.US).parse(text)!!.time
            } catch (_: Exception) {
            }
        }
        try { return Instant.parse(text).toEpochMilli() } catch (_: Exception) {}
        try { return OffsetDateTime.parse(text).toInstant().toEpochMilli() } catch (_: Exception) {}
        try {
            // Text with no offset is read as UTC.
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (_: Exception) {}
        return null
    }
}
