/*
 * Stores the auto-full-text flag for one feed, looked up by its id.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity

suspend fun setAutoFullText(db: AppDatabase, feed: FeedEntity, enabled: Boolean) {
    db.feeds().setAutoFullText(feed.id, enabled)
}
