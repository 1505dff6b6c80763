package io.priratia.feedstand

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import io.priratia.feedstand.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/**
 * AppDatabase keeps one instance per process, but each Robolectric test gets a new app, so tests
 * drop it before the app opens its database. Returns the old instance for callers that close it.
 */
internal fun forgetDatabase(): AppDatabase? {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    return (field.get(null) as AppDatabase?).also { field.set(null, null) }
}

/**
 * Wraps [compose] so that a test WorkManager and a fresh database are in place, and [prepare] has
 * run, before it starts MainActivity.
 */
internal fun beforeAppStarts(compose: TestRule, prepare: () -> Unit = {}): RuleChain =
    RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                forgetDatabase()
                prepare()
                base.evaluate()
            }
        }
    }).around(compose)

/**
 * Waits until nodes matching [matcher] are shown, or gone when [present] is false. The app loads
 * from Room off the main thread, which Compose's idling doesn't track.
 */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) = waitUntil(20_000) {
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
}

/** Waits until [check] holds for what the app has written to its database. */
internal fun ComposeTestRule.waitForDb(check: suspend () -> Boolean) = waitUntil(20_000) { runBlocking { check() } }
