/*
 * Turns a tap on a starter-feed suggestion into a background subscription that shared Compose
 * state guards. busyStarter holds the URL being added and blocks other starter taps until it is
 * cleared, and addedStarters records the finished URLs.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Subscribes to a starter-feed suggestion. Adds its URL to [addedStarters] on success. */
internal class AddFeedScreenStarterClick(
    private val addedStarters: SnapshotStateList<String>,
    private val url: String,
    private val scope: CoroutineScope,
    private val busyStarter: MutableState<String?>,
    private val repository: FeedRepository,
    private val starter: Starter,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
    private val chosenGroupId: MutableState<Long?>,
    private val notifyNew: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only one starter may run at a time, and a URL already added is ignored.
        if (busyStarter.value != null || url in addedStarters) return
        busyStarter.value = url
        scope.launch {
            try {
                // NonCancellable means cancelling scope cannot interrupt the work between addFeed
                // and applyChoices.
                withContext(NonCancellable) {
                    val feedId = repository.addFeed(starter.candidate)
                    applyChoices(
                        repository, newGroup, newGroupName, chosenGroupId,
                        notifyNew, feedId
                    )
                }
                // This is reached only on normal return, so a failing add or a cancelled scope
                // leaves the starter tappable.
                addedStarters += url
            } catch (e: Exception) {
                // Failure is ignored; the starter stays available to try again.
            } finally {
                busyStarter.value = null
            }
        }
    }
}
