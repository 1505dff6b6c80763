package io.priratia.feedstand.data

import androidx.room.ColumnInfo

/** Unread articles of one feed, as counted for the drawer. */
data class UnreadCount(
    val feedId: Long,
    @ColumnInfo(name = "unread") val count: Int,
)

/** A newly arrived article with its feed title, for notifications and rule matching. */
data class NewArticleRow(
    val id: Long,
    val feedId: Long,
    val title: String,
    val summaryText: String,
    val thumbnailUrl: String?,
    val publishedAt: Long,
    val feedTitle: String,
)

/** Local id, server id and read/star state of a synced article. */
data class SyncStateRow(
    val id: Long,
    val remoteId: Long?,
    val isRead: Boolean,
    val isStarred: Boolean,
)

/** Result of fetching one feed. */
sealed interface RefreshOutcome {
    data object NotModified : RefreshOutcome

    /** [newArticles] rows were inserted, with ids [newArticleIds]. */
    data class Updated(val newArticles: Int, val newArticleIds: List<Long>) : RefreshOutcome

    data class Failed(val message: String) : RefreshOutcome
}
