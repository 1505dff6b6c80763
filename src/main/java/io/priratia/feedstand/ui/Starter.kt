package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.net.FeedCandidate

/** A suggested starter feed together with its posting cadence label. */
internal data class Starter(val candidate: FeedCandidate, val cadence: String)

/** Subscribes to a starter feed with the group and notify choices as they were at tap time. */
internal suspend fun addStarter(
    repository: FeedRepository,
    candidate: FeedCandidate,
    chosenGroupId: Long?,
    newGroup: Boolean,
    newGroupName: String,
    notifyNew: Boolean,
) {
    val feedId = repository.addFeed(candidate)
    applyChoices(repository, newGroup, newGroupName, chosenGroupId, notifyNew, feedId)
}
