package io.priratia.feedstand.ui

/**
 * Returns null for every item, so any item it is given yields no key.
 */
object DrawerItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
