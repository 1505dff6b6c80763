package io.priratia.feedstand.data

import java.security.MessageDigest
import org.jsoup.Jsoup

/** First image src in the article HTML; only values starting with "http" are returned. */
fun firstImageUrl(html: String): String? =
    Jsoup.parse(html).selectFirst("img[src]")?.attr("src")?.takeIf { it.startsWith("http") }

/** Flattened plain-text rendering of article HTML. */
fun plainText(html: String): String = Jsoup.parse(html).text().replace('\n', ' ').trim()

/** A short article summary (first 300 chars of the plain-text body). */
fun articleSummary(html: String): String = plainText(html).take(300)

/** SHA-256 of the UTF-8 bytes of [input], as lowercase hex. */
fun sha256Hex(input: String): String = MessageDigest.getInstance("SHA-256")
    .digest(input.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

/** Maximum length of the stored search text. */
const val SEARCH_TEXT_CAP = 20_000

/**
 * Fills [ArticleEntity.searchText] and [ArticleEntity.contentHash] from the best available HTML
 * (full content preferred, else the feed body). [ArticleEntity.contentHash] hashes the feed
 * body's plain text and is null when that is missing or empty.
 */
fun ArticleEntity.withDerivedText(): ArticleEntity {
    // With neither HTML present the article is returned unchanged, keeping any earlier derived
    // fields.
    val html = fullContentHtml ?: contentHtml ?: return this
    // Search text follows full content, but the hash below follows only the feed body, so fetching
    // full content does not change it.
    val text = plainText(html)
    // When the chosen HTML is the feed body itself, its plain text is reused instead of parsing
    // twice.
    val feedText = contentHtml?.let { if (it === html) text else plainText(it) }
    return copy(
        searchText = text.take(SEARCH_TEXT_CAP),
        contentHash = feedText?.takeIf { it.isNotEmpty() }?.let { sha256Hex(it) },
    )
}
