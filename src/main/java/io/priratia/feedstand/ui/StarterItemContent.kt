/*
 * Renders the starter row at a given index of items, taking its busy and added flags from shared
 * state and giving StarterRow a remembered AddFeedScreenStarterClick that carries the screen's
 * group and notify state holders.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope

internal class StarterItemContent(
    private val items: List<Starter>,
    private val addedStarters: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val busyStarter: MutableState<String?>,
    private val newGroup: MutableState<Boolean>,
    private val newGroupName: MutableState<String>,
    private val chosenGroupId: MutableState<Long?>,
    private val notifyNew: MutableState<Boolean>,
) {

    /**
     * The LazyItemScope parameter shadows the scope field, so the CoroutineScope is reached as
     * this.scope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val starter = items[index]
        val url = starter.candidate.feedUrl
        // busyStarter holds a single URL, so at most one row shows as busy.
        val busy = this.busyStarter.value == url
        val picked = url in addedStarters
        // Rebuilt only when the URL, coroutine scope, repository or starter change; the state
        // holders are passed as objects and are not keys.
        val addSubscribe = remember(
            url,
            this.scope,
            repository,
            starter,
        ) {
            AddFeedScreenStarterClick(
                addedStarters = addedStarters,
                url = url,
                scope = this.scope,
                busyStarter = this.busyStarter,
                repository = repository,
                starter = starter,
                newGroup = newGroup,
                newGroupName = newGroupName,
                chosenGroupId = chosenGroupId,
                notifyNew = notifyNew,
            )
        }
        StarterRow(starter = starter, added = picked, busy = busy, onAdd = addSubscribe)
    }
}
