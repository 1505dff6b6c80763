/*
 * Passes a feed and the requested title on to the repository's rename, unchanged.
 */
package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository

internal suspend fun renameFeedTitle(
    repository: FeedRepository, entity: FeedEntity, requestedTitle: String
) {
    repository.renameFeed(entity, requestedTitle)
}
