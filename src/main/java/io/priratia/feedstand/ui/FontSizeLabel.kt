package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A RowScope extension, so it can only be placed inside a Row, such as the top bar.
 */
@Composable
internal fun RowScope.FontSizeLabel(palette: ReaderPalette) {
    // Plain text — the "Aa" affordance reads as font-size control to
    // anyone who's seen a reader app.
    Text(
        text = "Aa",
        color = palette.text,
        style = MaterialTheme.typography.titleMedium,
    )
}
