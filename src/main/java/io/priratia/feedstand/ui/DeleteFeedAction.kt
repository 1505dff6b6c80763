/*
 * Click handler for deleting a feed. While Fever is enabled, a feed with a remoteId is refused
 * with a snackbar; any other feed is put in the shared deleting state.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.FeedEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFeedAction(
    private val settings: Settings,
    private val feed: FeedEntity,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val deleting: MutableState<FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        if (settings.feverEnabled && feed.remoteId != null) {
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine on
            // the given scope.
            scope.launch {
                snackbar.showSnackbar("This feed is synced via Fever — unsubscribe on your server.")
            }
        } else {
            deleting.value = feed
        }
    }
}
