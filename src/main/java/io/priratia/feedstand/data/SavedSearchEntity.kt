package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A search query the user saved to the drawer. */
@Entity(tableName = "saved_searches")
data class SavedSearchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val query: String,
)
