/*
 * Carries one feed's title, optional site URL and its parsed items together.
 */
package io.priratia.feedstand.feed

data class ParsedFeed(
    val title: String,
    val siteUrl: String?,
    val items: List<ParsedItem>,
)
