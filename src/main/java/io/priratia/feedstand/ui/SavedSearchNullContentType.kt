package io.priratia.feedstand.ui

/**
 * Always returns null, so every item shares one unnamed content type.
 */
class SavedSearchNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
