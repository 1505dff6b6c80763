/*
 * Entry record tied to its feed by feedId; url, author, content and both timestamps may be null.
 */
package io.priratia.feedstand.net

data class MfEntry(
    val id: Long,
    val feedId: Long,
    val title: String,
    val url: String?,
    val author: String?,
    val contentHtml: String?,
    val publishedAt: Long?,
    val changedAt: Long?,
    val read: Boolean,
    val starred: Boolean,
)
