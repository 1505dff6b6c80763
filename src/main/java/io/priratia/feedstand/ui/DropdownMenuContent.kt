package io.priratia.feedstand.ui

/**
 * Menu items. Every action closes the menu first, so the menu never stays open over a picker or
 * the group manager.
 */
internal class DropdownMenuContent(
    private val importLauncher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.Array<kotlin.String>, android.net.Uri?>,
    private val exportLauncher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, android.net.Uri?>,
    private val menuOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val managingGroups: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        val function: @androidx.compose.runtime.Composable () -> Unit = { androidx.compose.material3.Text("Manage groups") }

        // Not keyed: both states are MutableState objects held by the caller and read at click
        // time.
        val function1 = androidx.compose.runtime.remember {
            {
                io.priratia.feedstand.ui.ActionsRowContent.setMenuOpen(menuOpen, false)
                io.priratia.feedstand.ui.setManagingGroups(managingGroups, true)
            }
        }
        androidx.compose.material3.DropdownMenuItem(text = function, onClick = function1)

        val function2: @androidx.compose.runtime.Composable () -> Unit = { androidx.compose.material3.Text("Import OPML") }
        // Keyed on the launcher so a new launcher instance replaces the captured one.
        val function3 = androidx.compose.runtime.remember(importLauncher) { { openImportPicker(importLauncher, menuOpen) } }
        androidx.compose.material3.DropdownMenuItem(text = function2, onClick = function3)

        val function4: @androidx.compose.runtime.Composable () -> Unit = { androidx.compose.material3.Text("Export OPML") }
        val function5 = androidx.compose.runtime.remember(exportLauncher) { { openExportPicker(exportLauncher, menuOpen) } }
        androidx.compose.material3.DropdownMenuItem(text = function4, onClick = function5)
    }

    companion object {
        internal fun openImportPicker(
            launcher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.Array<kotlin.String>, android.net.Uri?>,
            menuOpen: androidx.compose.runtime.MutableState<Boolean>,
        ) {
            io.priratia.feedstand.ui.ActionsRowContent.setMenuOpen(menuOpen, false)
            launcher.launch(
                kotlin.arrayOf(
                    "text/xml",
                    "text/x-opml",
                    "application/xml",
                    "application/octet-stream",
                    "*/*",
                ),
            )
        }

        /**
         * "feedstand.opml" is only the suggested name for the create-document picker; the user may
         * change it.
         */
        internal fun openExportPicker(
            launcher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, android.net.Uri?>,
            menuOpen: androidx.compose.runtime.MutableState<Boolean>,
        ) {
            io.priratia.feedstand.ui.ActionsRowContent.setMenuOpen(menuOpen, false)
            launcher.launch("feedstand.opml")
        }
    }
}
