/*
 * Puts a feed into an existing group by handing that group's id to the repository.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity

suspend fun assignGroup(repository: FeedRepository, feed: FeedEntity, group: GroupEntity) {
    repository.assignGroup(feed = feed, groupId = group.id)
}
