package io.priratia.feedstand.net

/**
 * A Fever item; createdAt is in milliseconds (null when the server sends none).
 */
data class FvItem(
    val id: Long,
    val feedId: Long,
    val title: String,
    val author: String?,
    val contentHtml: String?,
    val url: String?,
    val read: Boolean,
    val saved: Boolean,
    val createdAt: Long?,
)
