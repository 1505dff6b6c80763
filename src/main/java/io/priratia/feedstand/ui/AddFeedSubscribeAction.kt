package io.priratia.feedstand.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the subscribe action as a stable object so Compose receives one callable instead of a new
 * lambda capturing seven values.
 */
internal class AddFeedSubscribeAction(
    private val scope: CoroutineScope,
    private val state: MutableState<DiscoveryState>,
    private val context: Context,
    private val onSubscribed: () -> Unit,
    private val repository: FeedRepository,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
) : () -> Unit {
    /**
     * Each invoke delegates to addFeedScreenAction with the current state objects, so values are
     * read at click time rather than captured at construction.
     */
    override fun invoke() =
        addFeedScreenAction(scope, state, context, onSubscribed, repository, newGroup, newGroupName)
}
