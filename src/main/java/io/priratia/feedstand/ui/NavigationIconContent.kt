package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/**
 * Back button for a top bar. The label "Back" is the only text screen readers get for it.
 */
internal class NavigationIconContent(
    private val onBack: () -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        androidx.compose.material3.IconButton(
            onClick = onBack,
            content = { androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
        )
    }
}
