package io.priratia.feedstand.ui

import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Maps an index to the caller's key for the entity at that index; keys should be unique.
 */
class SavedSearchItemKey(
    private val key: (SavedSearchEntity) -> Any,
    private val items: List<SavedSearchEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
