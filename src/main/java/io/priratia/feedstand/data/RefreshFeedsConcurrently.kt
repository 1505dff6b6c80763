package io.priratia.feedstand.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches [feeds] with semaphore-bounded concurrency. After each feed resolves, [onProgress]
 * receives `base + span * completed / total`.
 * Returns the number of new articles across all feeds.
 */
internal suspend fun CoroutineScope.refreshFeedsConcurrently(
    repository: FeedRepository,
    feeds: List<FeedEntity>,
    onProgress: ((Float) -> Unit)?,
    base: Float,
    span: Float,
): Int {
    // With no feeds there is nothing to count, so progress jumps straight to the end of its span;
    // dividing by zero is also avoided.
    if (feeds.isEmpty()) {
        onProgress?.invoke(base + span)
        return 0
    }
    // Out-of-range settings are clamped, so at least one and at most 20 feeds fetch at once.
    val semaphore = Semaphore(repository.settings.fetchConcurrency.coerceIn(1, 20))
    val done = AtomicInteger(0)
    return feeds
        .map { feed ->
            async {
                semaphore.withPermit {
                    val outcome = repository.refreshFeed(feed)
                    // Counted inside the permit after the fetch, so reports rise in completion
                    // order and the last one is base + span.
                    val completed = done.incrementAndGet()
                    onProgress?.invoke(base + span * completed / feeds.size)
                    (outcome as? RefreshOutcome.Updated)?.newArticles ?: 0
                }
            }
        }.awaitAll()
        .sum()
}
