package io.priratia.feedstand.ui

/**
 * Click handler for the watch bell. The launcher is passed in so toggleWatch can ask for the
 * notification permission if it needs it.
 */
internal class ToggleWatchAction(
    private val feed: io.priratia.feedstand.data.FeedEntity,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val db: io.priratia.feedstand.data.AppDatabase,
    private val permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, kotlin.Boolean>,
    private val settings: io.priratia.feedstand.Settings,
    private val snackbar: androidx.compose.material3.SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        io.priratia.feedstand.ui.toggleWatch(scope, db, permissionLauncher, settings, snackbar, feed)
    }
}
