/*
 * Draws an overflow icon button that opens a dropdown menu whose items come from
 * DropdownMenuContent. The open flag is remembered state local to this composition, and it is
 * handed to the menu content so each item can close the menu. The managingGroups flag and both
 * launchers are passed straight through.
 */
package io.priratia.feedstand.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

internal class ActionsRowContent(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val managingGroups: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Starts closed on first composition; remember keeps the flag across recompositions so the
        // menu stays open while its row redraws.
        val menuOpen = remember { mutableStateOf(false) }

        IconButton(
            onClick = remember { { menuOpen.value = true } },
            content = { Icon(Icons.Filled.MoreVert, contentDescription = "More options") },
        )

        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = remember { { menuOpen.value = false } },
            content = { DropdownMenuContent(importLauncher, exportLauncher, menuOpen, managingGroups)(this) },
        )
    }
}
