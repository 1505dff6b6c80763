package io.priratia.feedstand

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import io.priratia.feedstand.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AppDatabase keeps one instance per process, but each Robolectric test gets a new app, so tests
 * drop it before the app opens its database. Returns the old instance for callers that close it.
 */
internal fun forgetDatabase(): AppDatabase? {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    return (field.get(null) as AppDatabase?).also { field.set(null, null) }
}

/** A new database instance for this test's app; the previous test's one is closed. */
internal fun freshDatabase(context: Context): AppDatabase {
    forgetDatabase()?.close()
    return AppDatabase.get(context)
}

/**
 * Wraps [compose] so that a test WorkManager and a fresh database are in place, and [prepare] has
 * run, before it starts MainActivity.
 *
 * Compose applies state written outside a composition (an intent, a setting, a background
 * callback) through one process-wide main-thread task. Robolectric clears the main looper after
 * each test, so a test that ends with that task queued leaves it lost, and later tests never see
 * such writes nor get idle. Each test therefore posts its own apply after those writes.
 */
internal fun beforeAppStarts(compose: TestRule, prepare: () -> Unit = {}): RuleChain =
    RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                forgetDatabase()
                prepare()
                val queued = AtomicBoolean()
                val applies = Snapshot.registerGlobalWriteObserver {
                    if (queued.compareAndSet(false, true)) {
                        Handler(Looper.getMainLooper()).post { queued.set(false); Snapshot.sendApplyNotifications() }
                    }
                }
                try { base.evaluate() } finally { applies.dispose() }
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
