package io.priratia.feedstand.feed

/**
 * One imported subscription; url is trimmed and unique across the import.
 */
data class OpmlEntry(
    val url: String,
    val title: String?,
    val group: String?,
    /** Site URL from the OPML `htmlUrl` attribute, when exporters emit it. */
    val siteUrl: String? = null,
)
