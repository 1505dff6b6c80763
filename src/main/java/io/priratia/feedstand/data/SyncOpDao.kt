package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SyncOpDao {
    @Insert
    suspend fun insert(op: SyncOpEntity): Long

    /** Oldest first, in the order the changes were made. */
    @Query("SELECT * FROM sync_ops ORDER BY id")
    suspend fun all(): List<SyncOpEntity>

    @Query("DELETE FROM sync_ops WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM sync_ops")
    suspend fun clear()
}
