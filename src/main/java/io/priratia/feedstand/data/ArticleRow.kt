/*
 * Plain row type holding an article's display fields and its read and starred flags, without Room
 * annotations.
 */
package io.priratia.feedstand.data

data class ArticleRow(
    val id: Long,
    val feedId: Long,
    val link: String?,
    val title: String,
    val author: String?,
    val publishedAt: Long,
    val summaryText: String,
    val thumbnailUrl: String?,
    val isRead: Boolean,
    val isStarred: Boolean,
    val updatedAt: Long
)
