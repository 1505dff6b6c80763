/*
 * Creates a named group and moves the feed into it.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository

suspend fun createGroupAndAssign(repository: FeedRepository, name: String, feed: FeedEntity) {
    // Creation must finish first, since assignment needs the id it returns.
    val createdGroupId = repository.createGroup(name)
    repository.assignGroup(feed = feed, groupId = createdGroupId)
}
