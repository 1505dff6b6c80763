/*
 * Removes the given feed through the repository, suspending until the call returns.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository

suspend fun deleteFeed(repository: FeedRepository, feed: FeedEntity) {
    repository.deleteFeed(feed)
}
