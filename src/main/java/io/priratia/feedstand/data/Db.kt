package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Phrase mutes: drops articles whose title contains a muted phrase (global or
 * for the article's feed), and, for feeds that have keep rules, articles whose
 * title contains none of the kept phrases.
 */
private const val PHRASE_FILTER =
    "AND NOT EXISTS (SELECT 1 FROM mute_rules m WHERE m.kind = 'mute' " +
        "AND (m.feedId IS NULL OR m.feedId = articles.feedId) " +
        "AND articles.title LIKE '%' || m.phrase || '%') " +
        "AND (NOT EXISTS (SELECT 1 FROM mute_rules k WHERE k.kind = 'keep' AND k.feedId = articles.feedId) " +
        "OR EXISTS (SELECT 1 FROM mute_rules k2 WHERE k2.kind = 'keep' AND k2.feedId = articles.feedId " +
        "AND articles.title LIKE '%' || k2.phrase || '%')) "

/**
 * Converts freeform user search input ("xbox halo", "open sourc") into a
 * prefix-match FTS query: each word is stripped to letters and digits, empty
 * words are dropped, and every remaining word gets a trailing `*`.
 */
fun ftsQuery(input: String): String =
    input.split(Regex("\\s+"))
        .map { word -> word.filter { it.isLetterOrDigit() } }
        .filter { it.isNotEmpty() }
        .joinToString(" ") { "$it*" }

@Dao
interface FeedDao {
    /**
     * ABORT makes a conflicting insert throw instead of replacing the existing feed row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(feed: FeedEntity): Long

    /**
     * LOWER makes the sort ignore case, and id breaks ties so feeds with equal titles keep a
     * stable order.
     */
    @Query("SELECT * FROM feeds ORDER BY LOWER(title), id")
    fun observeAll(): Flow<List<FeedEntity>>

    @Query("SELECT * FROM feeds ORDER BY LOWER(title), id")
    suspend fun all(): List<FeedEntity>

    @Query("SELECT * FROM feeds WHERE id = :id")
    suspend fun byId(id: Long): FeedEntity?

    @Query("SELECT * FROM feeds WHERE remoteId = :remoteId LIMIT 1")
    suspend fun byRemoteId(remoteId: Long): FeedEntity?

    @Query("SELECT * FROM feeds WHERE url = :url LIMIT 1")
    suspend fun byUrl(url: String): FeedEntity?

    @Query(
        """
        UPDATE feeds SET etag = :etag, lastModified = :lastModified,
        lastFetchedAt = :at, lastError = NULL WHERE id = :id
        """
    )
    /**
     * A successful fetch stores the new validators and clears lastError, so the feed stops showing
     * as failing.
     */
    suspend fun markFetched(id: Long, etag: String?, lastModified: String?, at: Long)

    /**
     * Only the time and the error change; etag and lastModified are kept for the next conditional
     * request.
     */
    @Query("UPDATE feeds SET lastFetchedAt = :at, lastError = :error WHERE id = :id")
    suspend fun markError(id: Long, error: String?, at: Long)

    @Query("UPDATE feeds SET groupId = :groupId WHERE id = :feedId")
    suspend fun setGroup(feedId: Long, groupId: Long?)

    @Query("UPDATE feeds SET notifyNew = :enabled WHERE id = :feedId")
    suspend fun setNotify(feedId: Long, enabled: Boolean)

    @Query("UPDATE feeds SET autoFullText = :enabled WHERE id = :feedId")
    suspend fun setAutoFullText(feedId: Long, enabled: Boolean)

    @Query("UPDATE feeds SET remoteId = :remoteId WHERE id = :feedId")
    suspend fun setRemoteId(feedId: Long, remoteId: Long?)

    /**
     * Clears every feed's remote link at once, so feeds no longer match on byRemoteId.
     */
    @Query("UPDATE feeds SET remoteId = NULL")
    suspend fun clearRemoteIds()

    @Query("UPDATE feeds SET title = :title WHERE id = :id")
    suspend fun rename(id: Long, title: String)

    @Query("DELETE FROM feeds WHERE id = :id")
    suspend fun delete(id: Long)

    /** Per-feed unread counts for the drawer; sparse, no 0 rows. */
    @Query(
        "SELECT feedId, COUNT(*) AS unread FROM articles " +
            "WHERE isRead = 0 AND id NOT IN (SELECT articleId FROM filtered_out) " +
            PHRASE_FILTER +
            "GROUP BY feedId"
    )
    /**
     * Sparse: a feed with no unread articles has no row, so a missing feedId means zero. Articles
     * in filtered_out or hidden by phrase mutes or keep rules are not counted.
     */
    fun observeUnreadCounts(): Flow<List<UnreadCount>>
}
