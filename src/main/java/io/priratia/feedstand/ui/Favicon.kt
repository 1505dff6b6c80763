/*
 * Draws a square of the given size with rounded corners on a surface-variant background, and loads
 * the site's favicon.ico into it through Coil when a site URL is given.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Favicon download and cache through Coil
 */
@Composable
fun Favicon(siteUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // Trailing slashes are trimmed so a URL ending in "/" gives "/favicon.ico" rather than
        // "//favicon.ico"; any path in the URL is kept.
        val url = siteUrl?.let { "${it.trimEnd('/')}/favicon.ico" }
        // A null siteUrl leaves only the plain background box.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(size),
            )
        }
    }
}
