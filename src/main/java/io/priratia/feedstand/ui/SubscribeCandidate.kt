package io.priratia.feedstand.ui

import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.net.FeedCandidate

private class SubscribeCandidate(
    private val repository: FeedRepository,
    private val candidate: FeedCandidate,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
    private val chosenGroupId: MutableState<Long>,
    private val notifyNew: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        // The feed is added first so that its id exists for the group and notification choices. If
        // addFeed throws, no choices are applied.
        val id = repository.addFeed(candidate)
        applyChoices(
            repository,
            newGroup,
            newGroupName,
            chosenGroupId,
            notifyNew,
            id,
        )
    }
}
