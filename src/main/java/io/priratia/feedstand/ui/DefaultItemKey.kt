package io.priratia.feedstand.ui

/**
 * Returning null for every item means no stable key is supplied for it.
 */
class DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
