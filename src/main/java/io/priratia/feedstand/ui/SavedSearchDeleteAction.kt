package io.priratia.feedstand.ui

import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Passes the whole entity on, unlike the select action, which passes only the query.
 */
private class SavedSearchDeleteAction(
    private val onDeleteSavedSearch: (SavedSearchEntity) -> Unit,
    private val search: SavedSearchEntity,
) : () -> Unit {
    override fun invoke() {
        onDeleteSavedSearch(search)
    }
}
