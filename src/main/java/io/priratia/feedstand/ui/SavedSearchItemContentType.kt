package io.priratia.feedstand.ui

import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Looks up the entity at the index and returns the caller's content type for it.
 */
class SavedSearchItemContentType(
    private val contentType: (SavedSearchEntity) -> Any?,
    private val items: List<SavedSearchEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
