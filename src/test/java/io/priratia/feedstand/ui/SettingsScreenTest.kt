/*
 * Tests the settings screen against working collaborators: a local HTTP server for feeds, a Python
 * sync server child process for the two account types, WorkManager for the refresh schedule, and
 * Robolectric shadows for permissions, notifications and the document picker. Feeds are subscribed
 * through FeedRepository directly, so tests start with articles stored. Each test then acts
 * through the screen and checks settings flags, work info, unread counts or database rows. The
 * backup test saves to a registered in-memory stream, wipes tables and resets the schedule and
 * icon, then restores from the same bytes. tearDown destroys the child process and closes the
 * server.
 */
package io.priratia.feedstand.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.beforeAppStarts
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.MuteRuleEntity
import io.priratia.feedstand.net.FeedCandidate
import io.priratia.feedstand.waitFor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** WorkManager and a fresh database must be in place before MainActivity starts. */
    @get:Rule
    val rules: RuleChain = beforeAppStarts(compose)

    private val http = TestHttpServer()
    private val db get() = AppDatabase.get(context)

    /**
     * Kept in a field so tearDown can destroy the process even when a test fails partway.
     */
    private var stub: Process? = null

    @After fun tearDown() {
        stub?.destroy()
        http.close()
    }

    /** Starts the Miniflux/Fever stand-in subscribed to [feedUrl]; returns its base URL. */
    private fun startStub(feedUrl: String): String {
        // Port 0 lets the script choose a free port; stderr goes to the test output. The path is
        // relative to the working directory.
        val process = ProcessBuilder(
            "python3", "stubs/sync_server.py", "--port", "0", "--token", "tok", "--user", "reader",
            "--password", "secret", "--feed", feedUrl,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start().also { stub = it }
        // Blocks until the script prints its first stdout line, which must be the bound port; a
        // process that exits first makes readLine return null and this line throw.
        val port = process.inputStream.bufferedReader().readLine().trim().toInt()
        return "http://127.0.0.1:$port"
    }

    /**
     * Each item's link appends the title's hashCode to the server URL, giving every title a
     * distinct link; only the feed itself is served.
     */
    private fun rss(vararg titles: String) = """<?xml version="1.0"?><rss version="2.0"><channel>
        <title>Kitchen</title><link>${http.url("/")}</link>
        ${titles.joinToString("") { "<item><title>$it</title><link>${http.url("/" + it.hashCode())}</link><description>$it text</description></item>" }}
        </channel></rss>"""

    /** Subscribes a local feed served by [http] and fetches its articles; returns the feed id. */
    private fun seedFeed(vararg titles: String): Long = runBlocking {
        http.serve("/feed.xml", rss(*titles), "application/rss+xml")
        FeedRepository(db, Settings(context), context).addFeed(FeedCandidate(http.url("/feed.xml"), "Kitchen", "RSS", null))
    }

    /**
     * Takes one emission of the counts flow; a feed absent from it counts as 0.
     */
    private fun unread(feedId: Long): Int =
        runBlocking { db.feeds().observeUnreadCounts().first() }.firstOrNull { it.feedId == feedId }?.count ?: 0

    private fun openSettings() {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls the settings list to the node before any action, because items below the fold can't
     * be clicked or typed into.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    /**
     * Exact match unless substring is set; on timeout the whole semantics tree is printed into the
     * error, so the failure shows what was on screen.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitFor(hasText(text, substring = substring))
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /**
     * get() blocks on the future, so the result reflects work already enqueued or cancelled.
     */
    private fun refreshWork(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("feedstand-refresh").get()

    /** Answers the picker the screen just started with [uri], as the system document UI would. */
    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Fills the fields named by the labels, replacing what they held, then presses [button]. */
    private fun connect(button: String, vararg fields: Pair<String, String>) {
        // node() is called for each action, so every field is scrolled to before it is cleared and
        // before it is typed into.
        fields.forEach { (label, value) -> node(label).performTextClearance(); node(label).performTextInput(value) }
        node(button).performClick()
    }

    @Test
    fun connectMinifluxShowsRefusalThenSyncs() {
        http.serve("/feed.xml", rss("Apple pie", "Banana bread"), "application/rss+xml")
        val server = startStub(http.url("/feed.xml"))
        openSettings()
        // The button stays disabled until the fields are filled.
        node("Connect to Miniflux").assertIsNotEnabled()
        connect("Connect to Miniflux", "Server URL" to server, "API token" to "wrong")
        waitFor("Couldn't connect: Access Unauthorized")
        // Only the token is replaced; the server URL typed earlier stays.
        connect("Connect to Miniflux", "API token" to "tok")
        waitFor("Connected to Miniflux as reader.")
        assertTrue(Settings(context).mfEnabled)
        compose.onNodeWithContentDescription("Back").performClick()
        // Articles from the sync server's subscription appear in the list after leaving settings.
        waitFor("Apple pie")
    }

    @Test
    fun connectFeverShowsRefusalThenSyncs() {
        http.serve("/feed.xml", rss("Apple pie", "Banana bread"), "application/rss+xml")
        val server = startStub(http.url("/feed.xml"))
        openSettings()
        // The endpoint is the same server with a /fever path.
        connect("Connect to Fever", "Fever endpoint" to "$server/fever", "Username" to "reader", "Password" to "nope")
        waitFor("Couldn't connect: Authentication failed", substring = true)
        connect("Connect to Fever", "Password" to "secret")
        waitFor("Connected to Fever.")
        assertTrue(Settings(context).feverEnabled)
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Banana bread")
    }

    @Test
    fun muteRuleHidesArticleFromUnreadCount() {
        val feedId = seedFeed("Apple pie", "Banana bread")
        // Both seeded articles start unread, so any later drop comes from the rule.
        assertEquals(2, unread(feedId))
        openSettings()
        node("Phrase in the title").performTextInput("apple")
        node("Add rule").performClick()
        waitFor("Mute: \u201capple\u201d")
        // The lowercase phrase mutes "Apple pie", taking the count from 2 to 1, so matching must
        // ignore case.
        compose.waitUntil(5_000) { unread(feedId) == 1 }

        compose.onNodeWithContentDescription("Delete rule").performScrollTo().performClick()
        // Removing the rule brings the muted article back into the count.
        compose.waitUntil(5_000) { unread(feedId) == 2 }
    }

    @Test
    fun testNotificationAsksForPermissionThenShows() {
        openSettings()
        node("Send a test notification").performClick()
        // The shadow records the activity's last permission request, which the tap should have
        // made.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant goes into the shadow application before the result is delivered with the
        // request's own code, as after a user allows it.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0)
        // Notification id 0 must carry exactly one action, titled "Mark read".
        assertEquals(listOf("Mark read"), shown.actions.map { it.title.toString() })
    }

    @Test
    fun changingIntervalReschedulesWork() {
        openSettings()
        node("Every 3 hours").performClick()
        // single() also checks that exactly one work item exists under the unique name; 3 hours is
        // 10,800,000 ms.
        val work = refreshWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.HOURS.toMillis(3), work.periodicityInfo!!.repeatIntervalMillis)

        node("Manual only").performClick()
        // "Manual only" cancels the periodic work; all{} also holds when the list is empty.
        assertTrue(refreshWork().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun backupThenRestoreRoundTrips() {
        val feedId = seedFeed("Apple pie", "Banana bread")
        val url = http.url("/feed.xml")
        runBlocking {
            val repository = FeedRepository(db, Settings(context), context)
            // Adds a group, a keep rule and a star, the state the restore must bring back.
            val groupId = repository.createGroup("Baking")
            repository.assignGroup(db.feeds().byId(feedId)!!, groupId)
            db.muteRules().insert(MuteRuleEntity(phrase = "bread", feedId = feedId, kind = MuteRuleEntity.KIND_KEEP))
            repository.setStarred(db.articles().allForFeedFull(feedId).first { it.title == "Apple pie" }.id, true)
        }
        openSettings()
        // The interval and icon are picked before saving so the backup includes them.
        node("Every 6 hours").performClick()
        node("Book").performClick()
        // The document the pickers hand back: written by the save, read back by the restore.
        val document = Uri.parse("content://documents.test/feedstand-backup.json")
        val saved = ByteArrayOutputStream()
        // Writes to the content URI land in saved, in memory.
        shadowOf(context.contentResolver).registerOutputStream(document, saved)
        node("Save backup").performClick()
        answerPicker(document)
        waitFor("Backup saved.")
        // The marker includes a space after the colon, so the save is expected to write indented
        // JSON.
        assertTrue(saved.toString().contains("\"format\": \"feedstand-backup\""))

        // A fresh install: empty tables, default interval and icon.
        runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }
        // Resetting the interval and icon means the final checks can only pass if the restore sets
        // them again.
        node("Manual only").performClick()
        node("Standard").performClick()

        // The restore reads back the exact bytes the save wrote.
        shadowOf(context.contentResolver).registerInputStream(document, ByteArrayInputStream(saved.toByteArray()))
        node("Restore backup").performClick()
        answerPicker(document)
        waitFor("Restored:", substring = true)
        runBlocking {
            val feed = db.feeds().byUrl(url)!!
            assertEquals("Baking", db.groups().byId(feed.groupId!!)!!.name)
            // The rule must point at the restored feed's id, looked up again by URL rather than
            // taken from the old feedId.
            assertEquals(listOf(Triple("bread", feed.id, MuteRuleEntity.KIND_KEEP)), db.muteRules().allOnce().map { Triple(it.phrase, it.feedId, it.kind) })
            assertEquals(listOf("Apple pie"), db.articles().allStarredFull().map { it.title })
        }
        // Cancelled entries from "Manual only" may remain, so only the enqueued item is checked,
        // at 6 hours.
        assertEquals(TimeUnit.HOURS.toMillis(6), refreshWork().single { it.state == WorkInfo.State.ENQUEUED }.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(ComponentName(context, AppIcon.BOOK.alias)),
        )
    }
}
