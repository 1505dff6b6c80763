package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedSearchDao {
    /** Most recently saved or used first. */
    @Query("SELECT * FROM saved_searches ORDER BY id DESC")
    fun observeAll(): Flow<List<SavedSearchEntity>>

    @Query("SELECT * FROM saved_searches ORDER BY id DESC")
    suspend fun allOnce(): List<SavedSearchEntity>

    @Query("SELECT * FROM saved_searches WHERE query = :query LIMIT 1")
    suspend fun byQuery(query: String): SavedSearchEntity?

    @Insert
    suspend fun insert(search: SavedSearchEntity): Long

    @Query("DELETE FROM saved_searches WHERE id = :id")
    suspend fun delete(id: Long)

    /** Moves the search to the top of the list by giving it the next id. */
    @Query("UPDATE saved_searches SET id = (SELECT MAX(id) + 1 FROM saved_searches) WHERE id = :id")
    suspend fun markUsed(id: Long)
}
