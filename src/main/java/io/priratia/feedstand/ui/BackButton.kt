package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Top-bar back button.
 */
@Composable
internal fun BackButton(
    onBack: () -> Unit,
    palette: ReaderPalette,
) {
    // Navigation is left to the caller through `onBack`.
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts; the tint follows the reader
        // theme.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = palette.text,
        )
    }
}
