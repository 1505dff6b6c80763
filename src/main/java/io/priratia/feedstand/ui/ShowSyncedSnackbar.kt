/*
 * Shows a fixed snackbar message, suspending until it is dismissed.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showSyncedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("This group is synced — manage it on your server.")
}
