/*
 * Room table of subscribed feeds, one row per feed; FeedDao's markFetched and markError rewrite
 * its etag, lastModified, lastFetchedAt and lastError columns.
 */
package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The default id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "feeds", indices = [Index("groupId")])
data class FeedEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val url: String,
    val title: String,
    val siteUrl: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val lastFetchedAt: Long = 0,
    val lastError: String? = null,
    val addedAt: Long,
    val groupId: Long? = null,
    val notifyNew: Boolean = false,
    val autoFullText: Boolean = true,
    val remoteId: Long? = null,
    val faviconUrl: String? = null,
    val isMuted: Boolean = false
)
