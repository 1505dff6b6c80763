package io.priratia.feedstand

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Blank or whitespace-only queries are ignored, and saved text is trimmed, so " news " and "news"
 * count as one.
 */
internal suspend fun saveSearch(query: String, db: AppDatabase) {
	val trimmed = query.trim()
	if (trimmed.isEmpty()) return
	val dao = db.savedSearches()
	// Only store the query if it is not saved yet
	if (dao.byQuery(trimmed) == null) {
		dao.insert(SavedSearchEntity(query = trimmed))
	}
}
