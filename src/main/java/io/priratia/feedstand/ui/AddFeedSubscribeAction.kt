/*
 * Provides a no-argument action that subscribes to the first candidate of a finished search, and
 * AddFeedSubscribeAction wraps addFeedScreenAction as a function value.
 */
package io.priratia.feedstand.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope

internal class AddFeedSubscribeAction(
    private val scope: CoroutineScope,
    private val state: MutableState<DiscoveryState>,
    private val context: Context,
    private val onSubscribed: () -> Unit,
    private val repository: FeedRepository,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        addFeedScreenAction(scope, state, context, onSubscribed, repository, newGroup, newGroupName)
}

/** Subscribes to the best (first) result of the current search into the new group, if one is set. */
internal fun addFeedScreenAction(
    scope: CoroutineScope,
    state: MutableState<DiscoveryState>,
    context: Context,
    onSubscribed: () -> Unit,
    repository: FeedRepository,
    newGroup: MutableState<Boolean>,
    newGroupName: MutableState<String>,
) {
    // Returns early unless state holds Results with at least one candidate, for example while
    // Searching or when the list is empty.
    val best = (state.value as? DiscoveryState.Results)?.candidates?.firstOrNull() ?: return
    // A new null group id and a false notify flag are passed, so only the new-group settings carry
    // over from the screen.
    subscribe(
        scope, state, context, onSubscribed, repository, newGroup, newGroupName,
        mutableStateOf(null), mutableStateOf(false), best,
    )
}
