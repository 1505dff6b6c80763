/*
 * Shows feeds found by a search as a lazy list of rows. Each row gets its own CandidatePick
 * handler built from that row's flags, and a tap reaches onPick only when nothing is being
 * subscribed and the feed URL is not in existingUrls. Each row shows a title, a type-and-URL line,
 * and at its end either a spinner for the candidate equal to busyWith or a Subscribed label.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.net.FeedCandidate

private class CandidatePick(
    private val busyWith: FeedCandidate?,
    private val alreadySubscribed: Boolean,
    private val onPick: (FeedCandidate) -> Unit,
    private val candidate: FeedCandidate,
) : () -> Unit {

    override fun invoke() {
        // A non-null busyWith blocks taps on every row, not only the busy one: while feed A is
        // being subscribed, tapping feed B does nothing.
        if (busyWith == null && !alreadySubscribed) onPick(candidate)
    }
}

/**
 * The feeds a search found. A feed already subscribed is marked so and can't be picked; the one
 * being subscribed ([busyWith]) shows a spinner.
 */
@Composable
internal fun CandidateList(
    candidates: List<FeedCandidate>,
    busyWith: FeedCandidate?,
    existingUrls: Set<String>,
    onPick: (FeedCandidate) -> Unit,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(candidates) { candidate ->
            val alreadySubscribed = candidate.feedUrl in existingUrls
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = CandidatePick(busyWith, alreadySubscribed, onPick, candidate))
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to the feed URL, which then also shows in the line
                    // below.
                    Text(
                        candidate.title.ifBlank { candidate.feedUrl },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Blank parts are dropped so no stray separator shows: type RSS gives RSS ·
                    // URL, and a blank type gives just the URL.
                    Text(
                        listOf(candidate.type, candidate.feedUrl).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when {
                    // The spinner takes precedence over the Subscribed label, and a row matching
                    // neither case gets no trailing element.
                    candidate == busyWith -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    alreadySubscribed -> Text(
                        "Subscribed",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
