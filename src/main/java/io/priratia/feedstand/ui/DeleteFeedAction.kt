package io.priratia.feedstand.ui

import kotlinx.coroutines.launch

/**
 * Click handler for deleting a feed. Fever-synced feeds are refused here, because a local delete
 * does not unsubscribe them on the server.
 */
internal class DeleteFeedAction(
    private val settings: io.priratia.feedstand.Settings,
    private val feed: io.priratia.feedstand.data.FeedEntity,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
    private val deleting: androidx.compose.runtime.MutableState<io.priratia.feedstand.data.FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        // Both conditions must hold. A remoteId alone, with Fever disabled, still allows a local
        // delete.
        if (settings.feverEnabled && feed.remoteId != null) {
            // showSnackbar suspends until the snackbar is dismissed, so it needs a coroutine.
            scope.launch {
                snackbar.showSnackbar("This feed is synced via Fever — unsubscribe on your server.")
            }
        } else {
            io.priratia.feedstand.ui.setDeleting(deleting, feed)
        }
    }
}
