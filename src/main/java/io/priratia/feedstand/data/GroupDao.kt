/*
 * Declares the Room queries for the feed_groups table, which Room implements. Readers get either a
 * Flow that emits again when the table changes or one-shot suspend reads, plus lookups by local
 * id, remote id or name. The writes insert, rename, set or clear remote ids, and delete.
 */
package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * Both list queries sort by name, so observers and one-shot readers see the same order.
     */
    @Query("SELECT * FROM feed_groups ORDER BY name")
    fun observeAll(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM feed_groups ORDER BY name")
    suspend fun allOnce(): List<GroupEntity>

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM feed_groups WHERE id = :id")
    suspend fun byId(id: Long): GroupEntity?

    @Query("SELECT * FROM feed_groups WHERE remoteId = :remoteId")
    suspend fun byRemoteId(remoteId: Long): GroupEntity?

    @Query("SELECT * FROM feed_groups WHERE name = :name")
    suspend fun byName(name: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(group: GroupEntity): Long

    @Query("UPDATE feed_groups SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    /**
     * Passing null unlinks this one group from its server category.
     */
    @Query("UPDATE feed_groups SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: Long?)

    @Query("UPDATE feed_groups SET remoteId = NULL")
    suspend fun clearRemoteIds()

    /**
     * Deletes only the group row; detachFeeds clears feeds.groupId for this id.
     */
    @Query("DELETE FROM feed_groups WHERE id = :id")
    suspend fun delete(id: Long)

    /** Ungroups a group's feeds without deleting them. */
    @Query("UPDATE feeds SET groupId = NULL WHERE groupId = :id")
    suspend fun detachFeeds(id: Long)
}
