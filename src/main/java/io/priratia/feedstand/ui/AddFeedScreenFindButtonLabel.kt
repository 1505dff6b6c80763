package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label content of the "find feed" button — "Looking…" while a search is in flight. */
internal class AddFeedScreenFindButtonLabel(private val state: MutableState<DiscoveryState>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads state.value during composition, so the label recomposes whenever the discovery
        // state enters or leaves Searching.
        Text(if (state.value is DiscoveryState.Searching) "Looking…" else "Find feed")
    }
}
