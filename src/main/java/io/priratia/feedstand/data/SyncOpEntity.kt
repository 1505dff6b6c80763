package io.priratia.feedstand.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued read/unread/star/unstar change for a synced entry, pushed on the next sync. */
@Entity(tableName = "sync_ops")
data class SyncOpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val entryRemoteId: Long,
    val createdAt: Long,
)
