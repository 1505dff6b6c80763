package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "articles",
    foreignKeys = [
        ForeignKey(
            entity = FeedEntity::class,
            parentColumns = ["id"],
            childColumns = ["feedId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    // (feedId, guidHash) backs the backup restore lookups and makes re-delivered items duplicates.
    indices = [
        Index("feedId", "publishedAt"),
        Index("link"),
        Index("remoteId"),
        Index("feedId", "guidHash", unique = true),
    ],
)
/**
 * Deleting a feed cascades to its articles.
 */
data class ArticleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val feedId: Long,
    val guidHash: String,
    val link: String?,
    val title: String,
    val author: String?,
    val publishedAt: Long,
    val summaryText: String,
    val contentHtml: String?,
    // Scraped original-page content.
    val fullContentHtml: String? = null,
    val thumbnailUrl: String?,
    val isRead: Boolean = false,
    val isStarred: Boolean = false,
    val fetchedAt: Long,
    /** Server entry id when this article is synced; null for local-only. */
    val remoteId: Long? = null,
    /** Saved scroll position for resuming an article; 0/0 opens from the top. */
    val scrollIndex: Int = 0,
    val scrollOffset: Int = 0,
    // Indexed together with title in `articles_fts`.
    val searchText: String = "",
    val contentHash: String? = null,
    val updatedAt: Long = 0,
)
