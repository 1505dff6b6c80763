package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An article kept out of the unread counts. */
@Entity(tableName = "filtered_out")
data class FilteredOutEntity(@PrimaryKey val articleId: Long)
