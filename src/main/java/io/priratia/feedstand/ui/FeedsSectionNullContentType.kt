package io.priratia.feedstand.ui

/**
 * Always returns null, so all items share one content type.
 */
class FeedsSectionNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
