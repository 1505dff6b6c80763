package io.priratia.feedstand.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.net.FeedCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubscribeCandidate(
    private val repository: FeedRepository,
    private val candidate: FeedCandidate,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
    private val chosenGroupId: MutableState<Long?>,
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

/**
 * Subscribes to a picked search result with the screen's group and notify choices. The list stays
 * shown, marked busy, until the feed is added; then [onSubscribed] runs.
 */
internal fun subscribe(
    scope: CoroutineScope,
    state: MutableState<DiscoveryState>,
    context: Context,
    onSubscribed: () -> Unit,
    repository: FeedRepository,
    newGroup: MutableState<Boolean>,
    newGroupName: MutableState<String>,
    chosenGroupId: MutableState<Long?>,
    notifyNew: MutableState<Boolean>,
    candidate: FeedCandidate,
) {
    val candidates = (state.value as? DiscoveryState.Results)?.candidates ?: listOf(candidate)
    state.value = DiscoveryState.Subscribing(candidates, candidate)
    scope.launch {
        try {
            SubscribeCandidate(repository, candidate, newGroup, newGroupName, chosenGroupId, notifyNew)()
        } catch (e: Exception) {
            state.value = DiscoveryState.Error("Couldn't subscribe to ${candidate.feedUrl}.")
            return@launch
        }
        onSubscribed()
    }
}

/**
 * Puts the new feed into the new group (created by name, or reused if one has that name) or the
 * chosen one, and sets its notify flag.
 */
internal suspend fun applyChoices(
    repository: FeedRepository,
    newGroup: MutableState<Boolean>,
    newGroupName: MutableState<String>,
    chosenGroupId: MutableState<Long?>,
    notifyNew: MutableState<Boolean>,
    feedId: Long,
) = applyChoices(repository, newGroup.value, newGroupName.value, chosenGroupId.value, notifyNew.value, feedId)

internal suspend fun applyChoices(
    repository: FeedRepository,
    newGroup: Boolean,
    newGroupName: String,
    chosenGroupId: Long?,
    notifyNew: Boolean,
    feedId: Long,
) {
    // A new group with a blank name counts as no group.
    val groupId = if (newGroup) {
        newGroupName.trim().takeIf { it.isNotEmpty() }?.let { repository.createGroup(it) }
    } else {
        chosenGroupId
    }
    repository.applyNewFeedOptions(feedId, groupId, notifyNew)
}
