package io.priratia.feedstand.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * TTS slot — play glyph when idle, colored dot when this article is
 * the one currently speaking.
 */
@Composable
internal fun ListenIndicator(
    speakingThis: Boolean,
    palette: ReaderPalette,
) {
    // The dot carries no content description, so only the idle icon announces the listen action.
    if (speakingThis) {
        Box(
            Modifier
                .size(12.dp)
                .background(palette.link),
        )
    } else {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "Listen to this article",
            tint = palette.muted,
        )
    }
}
