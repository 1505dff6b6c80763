package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert

/**
 * Overflow menu for a top-bar row. The menu's open state lives here, so each call site gets its
 * own closed-by-default menu.
 */
internal class ActionsRowContent(
    private val importLauncher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.Array<kotlin.String>, android.net.Uri?>,
    private val exportLauncher: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, android.net.Uri?>,
    private val managingGroups: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        val menuOpen = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

        // Remembered without keys: the lambda only touches menuOpen, which is itself remembered,
        // so it stays valid across recompositions.
        val function = androidx.compose.runtime.remember { { setMenuOpen(menuOpen, true) } }
        androidx.compose.material3.IconButton(
            onClick = function,
            content = { androidx.compose.material3.Icon(Icons.Filled.MoreVert, contentDescription = "More options") },
        )

        // Read during composition so that changing menuOpen recomposes this row and the menu
        // expands or collapses.
        val z = isMenuOpen(menuOpen)
        // Dismissal (tap outside or back) only closes the menu and changes nothing else.
        val function1 = androidx.compose.runtime.remember { { setMenuOpen(menuOpen, false) } }
        androidx.compose.material3.DropdownMenu(
            expanded = z,
            onDismissRequest = function1,
            content = { io.priratia.feedstand.ui.DropdownMenuContent(importLauncher, exportLauncher, menuOpen, managingGroups)(this) },
        )
    }

    companion object {
        private fun isMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
            return state.value
        }

        internal fun setMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, z: Boolean) {
            state.value = z
        }
    }
}
