package io.priratia.feedstand.ui

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity

private suspend fun setAutoFullText(
    db: AppDatabase,
    currentFeed: FeedEntity,
    enabled: Boolean,
) {
    val feeds = db.feeds()
    // Only the feed's auto-full-text flag is written, keyed by id.
    feeds.setAutoFullText(currentFeed.id, enabled)
}
