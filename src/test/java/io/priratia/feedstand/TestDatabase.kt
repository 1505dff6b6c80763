package io.priratia.feedstand

import io.priratia.feedstand.data.AppDatabase

/**
 * AppDatabase keeps one instance per process, but each Robolectric test gets a new app, so tests
 * drop it before the app opens its database. Returns the old instance for callers that close it.
 */
internal fun forgetDatabase(): AppDatabase? {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    return (field.get(null) as AppDatabase?).also { field.set(null, null) }
}
