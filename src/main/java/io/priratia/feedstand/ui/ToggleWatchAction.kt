/*
 * Click handler that binds one feed to everything toggleWatch needs: the coroutine scope,
 * database, permission launcher, settings and snackbar. A row can then pass it as a plain
 * no-argument lambda. All the work happens in toggleWatch; this class only fixes its arguments.
 */
package io.priratia.feedstand.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import kotlinx.coroutines.CoroutineScope

internal class ToggleWatchAction(
    private val feed: FeedEntity,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val settings: Settings,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        toggleWatch(scope, db, permissionLauncher, settings, snackbar, feed)
    }
}
