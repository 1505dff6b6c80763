package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star as OutlinedStar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import io.priratia.feedstand.data.ArticleEntity

/**
 * Filled-vs-outline star, label and tint all depend on
 * `current.isStarred`; the tint comes from the theme-aware `palette`.
 */
@Composable
internal fun StarIcon(current: ArticleEntity, palette: ReaderPalette) {
    // All three properties branch on the same flag, so icon, spoken label and colour always agree.
    Icon(
        imageVector = if (current.isStarred) Icons.Filled.Star else Icons.Outlined.OutlinedStar,
        contentDescription = if (current.isStarred) "Unstar" else "Star",
        tint = if (current.isStarred) palette.link else palette.muted,
    )
}
