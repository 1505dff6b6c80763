/*
 * Wraps subscribe as a function value taking a FeedCandidate, so a chosen search result can be
 * passed straight to it.
 */
package io.priratia.feedstand.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.net.FeedCandidate
import kotlinx.coroutines.CoroutineScope

internal class AddFeedScreenSubscribeCallback(
    private val scope: CoroutineScope,
    private val state: MutableState<DiscoveryState>,
    private val context: Context,
    private val onSubscribed: () -> Unit,
    private val repository: FeedRepository,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
    private val chosenGroupId: MutableState<Long?>,
    private val notifyNew: MutableState<Boolean>,
) : (FeedCandidate) -> Unit {
    /**
     * Forwards the captured screen state and the candidate to subscribe unchanged, including the
     * chosen group id and notify flag.
     */
    override fun invoke(candidate: FeedCandidate) =
        subscribe(
            scope, state, context, onSubscribed, repository, newGroup, newGroupName, chosenGroupId, notifyNew, candidate
        )
}
