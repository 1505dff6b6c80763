/*
 * Declares the Room access to mute_rules: a live Flow and a one-shot list, both sorted by id, plus
 * insert and delete.
 */
package io.priratia.feedstand.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MuteRuleDao {
    @Query("SELECT * FROM mute_rules ORDER BY id")
    fun observeAll(): Flow<List<MuteRuleEntity>>

    @Query("SELECT * FROM mute_rules ORDER BY id")
    suspend fun allOnce(): List<MuteRuleEntity>

    /**
     * With REPLACE, inserting a rule whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: MuteRuleEntity)

    @Query("DELETE FROM mute_rules WHERE id = :id")
    suspend fun delete(id: Long)
}
