/*
 * Fills the overflow dropdown with three items: manage groups, import OPML and export OPML. Each
 * item first clears the shared menuOpen flag so the menu closes. It then either raises
 * managingGroups or starts one of the two file launchers through the companion helpers. The
 * helpers take the launcher and the flag as arguments, so they can be called without an instance.
 */
package io.priratia.feedstand.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DropdownMenuContent(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val menuOpen: MutableState<Boolean>,
    private val managingGroups: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text("Manage groups") },
            onClick = remember {
                {
                    menuOpen.value = false
                    managingGroups.value = true
                }
            },
        )

        DropdownMenuItem(
            text = { Text("Import OPML") },
            onClick = remember(importLauncher) { { openImportPicker(importLauncher, menuOpen) } },
        )

        DropdownMenuItem(
            text = { Text("Export OPML") },
            onClick = remember(exportLauncher) { { openExportPicker(exportLauncher, menuOpen) } },
        )
    }

    companion object {
        internal fun openImportPicker(
            launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
            menuOpen: MutableState<Boolean>,
        ) {
            menuOpen.value = false
            // Several MIME types are offered, ending with the wildcard, so OPML files reported
            // under a generic or unknown type stay selectable.
            launcher.launch(
                arrayOf(
                    "text/xml",
                    "text/x-opml",
                    "application/xml",
                    "application/octet-stream",
                    "*/*",
                ),
            )
        }

        internal fun openExportPicker(
            launcher: ManagedActivityResultLauncher<String, Uri?>,
            menuOpen: MutableState<Boolean>,
        ) {
            menuOpen.value = false
            launcher.launch("feedstand.opml")
        }
    }
}
