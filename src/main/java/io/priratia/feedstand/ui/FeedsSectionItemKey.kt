package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity

/**
 * Resolves the index to its feed, then applies the caller's key function.
 */
class FeedsSectionItemKey(
    private val key: (FeedEntity) -> Any,
    private val items: List<FeedEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
