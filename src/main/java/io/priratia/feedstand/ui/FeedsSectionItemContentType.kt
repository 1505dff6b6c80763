package io.priratia.feedstand.ui

import io.priratia.feedstand.data.FeedEntity

/**
 * Resolves the index to its feed, then applies the caller's content type.
 */
class FeedsSectionItemContentType(
    private val contentType: (FeedEntity) -> Any?,
    private val items: List<FeedEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
