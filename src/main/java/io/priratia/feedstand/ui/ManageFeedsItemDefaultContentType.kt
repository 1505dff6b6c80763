package io.priratia.feedstand.ui

/**
 * Returns null for every item, so all rows share one content type.
 */
object ManageFeedsItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
