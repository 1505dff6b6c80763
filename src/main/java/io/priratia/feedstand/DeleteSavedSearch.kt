/*
 * Deletes a saved search by its id; the entity's other fields are unused.
 */
package io.priratia.feedstand

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.SavedSearchEntity

internal suspend fun deleteSavedSearch(db: AppDatabase, search: SavedSearchEntity) =
	db.savedSearches().delete(search.id)
