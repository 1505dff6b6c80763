/*
 * One feed entry; title is required, and every other field may be null.
 */
package io.priratia.feedstand.feed

data class ParsedItem(
    val guid: String?,
    val link: String?,
    val title: String,
    val author: String?,
    val publishedAt: Long?,
    val summaryHtml: String?,
    val contentHtml: String?,
    val thumbnailUrl: String?,
)
