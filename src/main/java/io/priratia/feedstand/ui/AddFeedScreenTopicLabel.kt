/*
 * Draws a starter topic's name as a muted labelLarge heading, with LazyItemScope as receiver so it
 * can be invoked inside a lazy list item.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A small category heading above each group of starter-feed suggestions. */
internal class AddFeedScreenTopicLabel(private val topic: StarterTopic) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 8 dp top padding separates it from the previous group.
        Text(
            topic.name,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
