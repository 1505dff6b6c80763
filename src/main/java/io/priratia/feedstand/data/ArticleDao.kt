/*
 * Declares the SQL that Room generates for reading and writing articles, joining feeds wherever a
 * feed title, favicon or mute flag is needed. The list, widget and search queries return the same
 * ArticleRow columns sorted newest first by publishedAt. observeList and search return Flows,
 * which Room re-runs when the tables they read change. Filter parameters follow one pattern: a
 * null id or a false flag turns that condition off, so a single query serves all feeds, one feed,
 * one group or ungrouped feeds. Sync code finds articles by remoteId and backup code by (feedId,
 * guidHash), while searchText stays in articles so the articles_fts triggers index it.
 */
package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArticleDao {
    // Newest-first by published date, then fetch time. A null feedId or groupId means no filter.
    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.author, " +
            "a.publishedAt, a.isRead, a.isStarred, f.title AS feedTitle, a.link, a.updatedAt, " +
            "f.faviconUrl AS faviconUrl, " +
            "a.scrollIndex, a.scrollOffset FROM articles a " +
            "INNER JOIN feeds f ON f.id = a.feedId WHERE " +
            "(:feedId IS NULL OR a.feedId = :feedId) AND (:groupId IS NULL OR f.groupId = :groupId) " +
            "AND (:ungroupedOnly = 0 OR f.groupId IS NULL) " +
            "AND (:starredOnly = 0 OR a.isStarred = 1) " +
            "AND (:unreadOnly = 0 OR a.isRead = 0) " +
            "ORDER BY a.publishedAt DESC, a.fetchedAt DESC",
    )
    /**
     * Example: groupId = 3 with the other filters off lists every article of the feeds in group 3.
     * A groupId combined with ungroupedOnly = true matches nothing, since f.groupId cannot equal 3
     * and be NULL at once. The INNER JOIN also drops any article whose feed row is missing.
     */
    fun observeList(
        feedId: Long?,
        groupId: Long?,
        ungroupedOnly: Boolean,
        starredOnly: Boolean,
        unreadOnly: Boolean,
    ): Flow<List<ArticleRow>>

    @Query("UPDATE articles SET isRead = :read WHERE id = :id")
    suspend fun setRead(id: Long, read: Boolean)

    @Query("UPDATE articles SET isStarred = :starred WHERE id = :id")
    suspend fun setStarred(id: Long, starred: Boolean)

    @Query(
        "UPDATE articles SET isRead = 1 WHERE isRead = 0 AND " +
            "(:feedId IS NULL OR feedId = :feedId) AND " +
            "(:groupId IS NULL OR feedId IN (SELECT id FROM feeds WHERE groupId = :groupId)) " +
            "AND (:ungroupedOnly = 0 OR feedId IN (SELECT id FROM feeds WHERE groupId IS NULL))",
    )
    /**
     * Uses the same feed, group and ungrouped filters as observeList but has no starred or unread
     * flags. Group membership is tested with subqueries on feeds rather than a join, and only rows
     * that are still unread are written.
     */
    suspend fun markAllRead(feedId: Long?, groupId: Long?, ungroupedOnly: Boolean)

    @Query(
        "SELECT remoteId FROM articles WHERE isRead = 0 AND remoteId IS NOT NULL AND " +
            "(:feedId IS NULL OR feedId = :feedId) AND " +
            "(:groupId IS NULL OR feedId IN (SELECT id FROM feeds WHERE groupId = :groupId)) " +
            "AND (:ungroupedOnly = 0 OR feedId IN (SELECT id FROM feeds WHERE groupId IS NULL))",
    )
    /**
     * Selects exactly the rows markAllRead would change that carry a server id, so it has to be
     * read before markAllRead with the same arguments. Afterwards those rows fail isRead = 0 and
     * the list comes back empty.
     */
    suspend fun unreadRemoteIds(feedId: Long?, groupId: Long?, ungroupedOnly: Boolean): List<Long>

    @Query("SELECT * FROM articles WHERE id = :id")
    suspend fun byId(id: Long): ArticleEntity?

    @Query("SELECT * FROM articles WHERE feedId = :feedId AND link = :link LIMIT 1")
    suspend fun byLink(feedId: Long, link: String): ArticleEntity?

    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.publishedAt, " +
            "f.title AS feedTitle, f.faviconUrl AS faviconUrl FROM articles a " +
            "INNER JOIN feeds f ON f.id = a.feedId WHERE a.id IN (:ids)",
    )
    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite picks. Ids with no article,
     * or whose feed row is gone, are simply absent from the result.
     */
    suspend fun rowsFor(ids: List<Long>): List<NewArticleRow>

    @Query("SELECT COUNT(*) FROM articles WHERE isRead = 0")
    suspend fun unreadTotal(): Int

    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.author, " +
            "a.publishedAt, a.isRead, a.isStarred, f.title AS feedTitle, a.link, a.updatedAt, " +
            "f.faviconUrl AS faviconUrl, a.scrollIndex, a.scrollOffset FROM articles a " +
            "INNER JOIN feeds f ON f.id = a.feedId " +
            "WHERE a.isStarred = 1 ORDER BY a.publishedAt DESC, a.fetchedAt DESC LIMIT :limit",
    )
    /**
     * Same columns and order as observeList, limited to starred rows and cut off at limit.
     */
    suspend fun widgetStarred(limit: Int): List<ArticleRow>

    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.author, " +
            "a.publishedAt, a.isRead, a.isStarred, f.title AS feedTitle, a.link, a.updatedAt, " +
            "f.faviconUrl AS faviconUrl, a.scrollIndex, a.scrollOffset FROM articles a " +
            "INNER JOIN feeds f ON f.id = a.feedId " +
            "WHERE a.isRead = 0 ORDER BY a.publishedAt DESC, a.fetchedAt DESC LIMIT :limit",
    )
    /**
     * Unread counterpart of widgetStarred; it covers every feed, with no feed or group filter.
     */
    suspend fun widgetUnread(limit: Int): List<ArticleRow>

    /**
     * Writes the scraped page and its search text in one statement, so the FTS update trigger
     * indexes the new text.
     */
    @Query("UPDATE articles SET fullContentHtml = :html, searchText = :searchText WHERE id = :id")
    suspend fun setFullContent(id: Long, html: String, searchText: String)

    // Server ids belong to the account that issued them; this drops them all.
    @Query("UPDATE articles SET remoteId = NULL")
    suspend fun clearRemoteIds()

    @Query("UPDATE articles SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: Long)

    /**
     * The remoteId index is not unique, so LIMIT 1 returns a single row even when several share an
     * id.
     */
    @Query("SELECT * FROM articles WHERE remoteId = :remoteId LIMIT 1")
    suspend fun byRemoteId(remoteId: Long): ArticleEntity?

    @Query("UPDATE articles SET isRead = :read, isStarred = :starred WHERE remoteId = :remoteId")
    suspend fun setStateByRemoteId(remoteId: Long, read: Boolean, starred: Boolean)

    /**
     * Covers only articles linked to the server; local-only rows with a null remoteId are left
     * out.
     */
    @Query("SELECT id, remoteId, isRead, isStarred FROM articles WHERE remoteId IS NOT NULL")
    suspend fun allSynced(): List<SyncStateRow>

    @Query("UPDATE articles SET scrollIndex = :index, scrollOffset = :offset WHERE id = :id")
    suspend fun setScrollPosition(id: Long, index: Int, offset: Int)

    @Query(
        "SELECT * FROM articles " +
            "WHERE isStarred = 1 OR scrollIndex > 0 OR scrollOffset > 0",
    )
    /**
     * Picks only rows with state worth restoring: starred, or with a saved scroll position. An
     * unstarred article at 0/0 is left out even if it has been read.
     */
    suspend fun backupState(): List<BackupStateRow>

    @Query("SELECT * FROM articles WHERE isStarred = 1")
    suspend fun allStarredFull(): List<ArticleEntity>

    @Query("SELECT * FROM articles WHERE feedId = :feedId")
    suspend fun allForFeedFull(feedId: Long): List<ArticleEntity>

    // Returns the number of rows updated.
    @Query(
        "UPDATE articles SET isRead = :read, isStarred = :starred, " +
            "scrollIndex = :scrollIndex, scrollOffset = :scrollOffset " +
            "WHERE feedId = :feedId AND guidHash = :guidHash",
    )
    /**
     * (feedId, guidHash) has a unique index, so the result is 0 when the article is not stored yet
     * and 1 when it is.
     */
    suspend fun applyBackupState(
        feedId: Long,
        guidHash: String,
        read: Boolean,
        starred: Boolean,
        scrollIndex: Int,
        scrollOffset: Int,
    ): Int

    @Query("SELECT id FROM articles WHERE searchText = ''")
    suspend fun needingSearchText(): List<Long>

    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.publishedAt, " +
            "f.title AS feedTitle, f.faviconUrl AS faviconUrl FROM articles a " +
            "INNER JOIN feeds f ON f.id = a.feedId WHERE a.id IN (:ids) AND f.isMuted = 0",
    )
    /**
     * Returns the same rows as rowsFor, minus those whose feed has isMuted = 1.
     */
    suspend fun visibleRowsFor(ids: List<Long>): List<NewArticleRow>

    @Query(
        "SELECT COUNT(*) FROM articles a INNER JOIN feeds f ON f.id = a.feedId " +
            "WHERE a.id IN (:ids) AND f.isMuted = 0",
    )
    /**
     * Counts the same set that visibleRowsFor returns for these ids, without loading the rows.
     */
    suspend fun visibleCount(ids: List<Long>): Int

    /**
     * A null hash clears any stored contentHash.
     */
    @Query("UPDATE articles SET searchText = :text, contentHash = :hash WHERE id = :id")
    suspend fun setSearchText(id: Long, text: String, hash: String?)

    @Query("UPDATE articles SET contentHash = :hash WHERE id = :id")
    suspend fun setContentHash(id: Long, hash: String)

    /**
     * Loads only the identifying and hash columns of one feed's articles, leaving out the HTML
     * bodies.
     */
    @Query("SELECT id, guidHash, contentHash, searchText FROM articles WHERE feedId = :feedId")
    suspend fun hashesFor(feedId: Long): List<HashRow>

    // Write path for feed re-fetches; stamps updatedAt with :at.
    @Query(
        "UPDATE articles SET contentHtml = :contentHtml, summaryText = :summaryText, " +
            "searchText = :searchText, contentHash = :hash, updatedAt = :at WHERE id = :id",
    )
    suspend fun applyContentUpdate(
        id: Long,
        contentHtml: String?,
        summaryText: String,
        searchText: String,
        hash: String?,
        at: Long,
    )

    // The whole query is matched as one quoted phrase; quotes inside it are dropped.
    @Query(
        "SELECT a.id, a.feedId, a.title, a.summaryText, a.thumbnailUrl, a.author, " +
            "a.publishedAt, a.isRead, a.isStarred, f.title AS feedTitle, a.link, a.updatedAt, " +
            "f.faviconUrl AS faviconUrl, a.scrollIndex, a.scrollOffset " +
            "FROM articles_fts JOIN articles a ON a.rowid = articles_fts.rowid " +
            "INNER JOIN feeds f ON f.id = a.feedId WHERE f.isMuted = 0 AND articles_fts " +
            "MATCH '\"' || REPLACE(:query, '\"', '') || '\"' " +
            "ORDER BY a.publishedAt DESC",
    )
    /**
     * Matches through the FTS index, which Room's sync triggers keep in step with articles. Muted
     * feeds are excluded.
     */
    fun search(query: String): Flow<List<ArticleRow>>

    /**
     * IGNORE skips any item that collides on the primary key or on the unique (feedId, guidHash)
     * index. Room puts -1 in that item's slot of the result and the new row id for each item that
     * was inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<ArticleEntity>): List<Long>

    // Keeps the newest :keep articles of a feed; starred rows are never pruned, and unread rows
    // are only kept when keepUnread is set.
    @Query(
        "DELETE FROM articles WHERE feedId = :feedId AND isStarred = 0 " +
            "AND (:keepUnread = 0 OR isRead = 1) AND id NOT IN " +
            "(SELECT id FROM articles WHERE feedId = :feedId ORDER BY publishedAt DESC, " +
            "fetchedAt DESC LIMIT :keep)",
    )
    /**
     * Example: keep = 2 and a feed holding A, B, C and D, newest first. The subquery keeps A and
     * B, and C and D are deleted unless they are starred or, with keepUnread set, unread. Starred
     * rows count toward the :keep window too, so they can push unstarred rows out of it.
     */
    suspend fun prune(feedId: Long, keep: Int, keepUnread: Boolean)

    /**
     * Room's delete trigger also removes the row's text from articles_fts.
     */
    @Query("DELETE FROM articles WHERE id = :id")
    suspend fun deleteById(id: Long)
}
