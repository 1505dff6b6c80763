package io.priratia.feedstand.ui

import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Passes only the query string on, so the receiver never sees the entity.
 */
private class SavedSearchSelectAction(
    private val onSelectSearch: (String) -> Unit,
    private val search: SavedSearchEntity,
) : () -> Unit {
    override fun invoke() {
        onSelectSearch(search.query)
    }
}
