/*
 * Drives the feed-management screen of the running app through Compose test actions, then checks
 * both the visible list and the stored rows. The rule chain seeds a group, two feeds and the Saved
 * row before MainActivity launches. Each test opens the screen through the overflow menu and then
 * renames, regroups, deletes, exports or imports. Export and import go through the document
 * picker, which answerPicker answers by returning a result to the activity under Robolectric. The
 * HTTP server only supplies the feed URLs and is closed after each test.
 */
package io.priratia.feedstand.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.beforeAppStarts
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.feed.Opml
import io.priratia.feedstand.feed.OpmlEntry
import io.priratia.feedstand.waitFor
import io.priratia.feedstand.waitForDb
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ManageFeedsScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val http = TestHttpServer()
    /**
     * A getter, not a stored value, so every access asks AppDatabase.get for the instance tied to
     * the current context, including the one the rule seeds.
     */
    private val db get() = AppDatabase.get(context)
    /**
     * Both URLs are built once from the server's address, so the seeded rows and the assertions
     * use identical strings.
     */
    private val alphaUrl = http.url("/alpha.xml")
    private val betaUrl = http.url("/beta.xml")

    /**
     * WorkManager, a fresh database holding Alpha (group News), Beta (no group) and the Saved
     * pseudo-feed, and a just-refreshed mark must all be in place before MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = beforeAppStarts(compose) {
        // Runs inside beforeAppStarts, so the refresh stamp and the rows below already exist when
        // MainActivity first reads them.
        Settings(context).noteRefreshed(System.currentTimeMillis())
        runBlocking {
            // insert returns the new group's id, which becomes Alpha's groupId; Beta is stored
            // without a group.
            val news = db.groups().insert(GroupEntity(name = "News"))
            val now = System.currentTimeMillis()
            db.feeds().insert(FeedEntity(url = alphaUrl, title = "Alpha", addedAt = now, groupId = news))
            db.feeds().insert(FeedEntity(url = betaUrl, title = "Beta", addedAt = now))
            // The Saved row has a non-HTTP URL; the export test expects it to be missing from both
            // the OPML and the exported count.
            db.feeds().insert(FeedEntity(url = "feedstand:saved", title = "Saved", addedAt = now))
        }
    }

    @After fun tearDown() = http.close()

    /**
     * Matches by substring, so a fragment of a row or message is enough; with present = false it
     * waits until no node contains the text.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitFor(hasText(text, substring = true), present)

    private fun openManageFeeds() {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Manage feeds").performClick()
        // Alpha's line joins the group name and URL with a spaced middle dot; waiting for it shows
        // that the seeded list has loaded before a test acts.
        waitFor("News  ·  $alphaUrl")
    }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Answers the document picker the screen just started with [uri], as the system UI would. */
    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(compose.activity)
        // Takes the activity launch the screen just requested for a result, so it must run after
        // the menu action that opens the picker.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun renameChangesListAndDatabase() {
        openManageFeeds()
        // Index 1 has to be Beta's Rename button, as the final check on betaUrl requires.
        compose.onAllNodesWithContentDescription("Rename")[1].performClick()
        // Clearing first makes the stored title exactly "Gamma" rather than Gamma appended to the
        // old title.
        compose.onNodeWithText("Title").performTextClearance()
        compose.onNodeWithText("Title").performTextInput("Gamma")
        compose.onNodeWithText("Rename").performClick()
        waitFor("Gamma")
        compose.waitForDb { db.feeds().byUrl(betaUrl)?.title == "Gamma" }
    }

    @Test
    fun assignToNewGroupChangesListAndDatabase() {
        openManageFeeds()
        compose.onNodeWithText("Beta").performClick()
        compose.onNodeWithText("New group name").performTextInput("Later")
        compose.onNodeWithText("Create").performClick()
        waitFor("Later  ·  $betaUrl")
        // Follows the feed's groupId to the group row; a null at either step yields null and fails
        // the comparison.
        compose.waitForDb { db.feeds().byUrl(betaUrl)?.groupId?.let { db.groups().byId(it)?.name } == "Later" }
    }

    @Test
    fun deleteAfterConfirmingChangesListAndDatabase() {
        openManageFeeds()
        // Index 0 must be Alpha's Delete button, as the confirmation text "Delete Alpha?"
        // verifies.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Delete Alpha?").assertExists()
        // onNodeWithText matches the whole text by default, so this finds the dialog's confirm
        // button and not "Delete Alpha?" or the icon buttons, which carry the word only as a
        // content description.
        compose.onNodeWithText("Delete").performClick()
        waitFor(alphaUrl, present = false)
        compose.waitForDb { db.feeds().byUrl(alphaUrl) == null }
    }

    @Test
    fun exportWritesOpmlThatImportsBack() {
        openManageFeeds()
        val file = File.createTempFile("feeds", ".opml")
        // A file: URI, mapped by the shadow resolver to the supplier registered on the next line.
        val uri = Uri.fromFile(file)
        // The stand-in document provider hands out a plain stream on the temp file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        menu("Export OPML")
        answerPicker(uri)
        // The Saved pseudo-feed is left out of the file and out of the count.
        waitFor("Exported 2 feeds")
        // Beta, without a group, comes before Alpha; the third field holds Alpha's group name,
        // "News".
        assertEquals(
            listOf(OpmlEntry(betaUrl, "Beta", null), OpmlEntry(alphaUrl, "Alpha", "News")),
            file.inputStream().use { Opml.import(it) },
        )
    }

    @Test
    fun importingAFileThatIsNotOpmlShowsTheError() {
        openManageFeeds()
        // Plain text with no XML at all, so the OPML parse cannot succeed.
        val file = File.createTempFile("notes", ".txt").apply { writeText("shopping list: eggs, milk") }
        menu("Import OPML")
        answerPicker(Uri.fromFile(file))
        waitFor("Couldn't read that file as OPML")
    }
}
