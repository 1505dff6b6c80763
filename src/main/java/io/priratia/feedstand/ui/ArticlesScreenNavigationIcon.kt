/*
 * Chooses the leading top-bar button: a non-null query, even an empty one, gets a clear button
 * that ends search, otherwise a menu button opens the drawer.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArticlesScreenNavigationIcon(
    private val searchQuery: String?,
    private val onSearchQueryChange: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {

    @Composable
    operator fun invoke() {
        if (searchQuery != null) {
            IconButton(onClick = { onSearchQueryChange(null) }) {
                ClearIcon()
            }
        } else {
            // open() is a suspend function, so it is launched in the given scope.
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                MenuIcon()
            }
        }
    }
}
