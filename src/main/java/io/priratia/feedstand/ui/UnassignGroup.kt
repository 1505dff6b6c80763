/*
 * Removes the feed from its group by assigning a null group id.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository

suspend fun unassignGroup(repository: FeedRepository, feed: FeedEntity) {
    repository.assignGroup(feed = feed, groupId = null)
}
