package io.priratia.feedstand.data

/** Per-article read, star and scroll state as stored in a backup. */
data class BackupStateRow(
    val feedId: Long,
    val guidHash: String,
    val isRead: Boolean,
    val isStarred: Boolean,
    val scrollIndex: Int,
    val scrollOffset: Int
)
