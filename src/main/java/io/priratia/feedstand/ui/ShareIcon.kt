package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ShareIcon(palette: ReaderPalette) {
    // Muted tint, like the idle listen and unstarred icons.
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "Share",
        tint = palette.muted,
    )
}
