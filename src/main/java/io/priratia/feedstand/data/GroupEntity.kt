package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named group of feeds. [remoteId] is null when unset.
 */
@Entity(tableName = "feed_groups")
data class GroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val remoteId: Long? = null,
)
