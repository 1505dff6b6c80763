package io.priratia.feedstand

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.ui.FeedstandTheme
import io.priratia.feedstand.work.RefreshWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * This is Compose state, so assigning it recomposes FeedstandApp with the new action.
     */
    var pendingAction by mutableStateOf<LaunchAction?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val database = AppDatabase.get(this)
        val settings = Settings(this)
        val repository = FeedRepository(database, settings, applicationContext)

        RefreshWorker.schedule(this, settings.getRefreshInterval())
        // Backfilling runs off the main thread, and any failure is swallowed so it can never stop
        // the activity from starting.
        lifecycleScope.launch(Dispatchers.IO) {
            try { repository.backfillSearchIndex() } catch (_: Exception) {}
        }

        val sharedUrl = intent?.let(::extractSharedUrl)
        val fromAddFeed = intent?.action == "io.priratia.feedstand.ADD_FEED"
        val fromSearch = intent?.action == "io.priratia.feedstand.SEARCH"
        // Article ids of zero or less, including the -1 default for a missing extra, are treated
        // as no article to open.
        val fromNotifArticleId = intent
            ?.getLongExtra("article_id", -1L)
            ?.takeIf { it > 0L }
        setContent {
            CompositionLocalProvider(LocalSettings provides settings) {
                FeedstandTheme {
                    FeedstandApp(
                        database = database,
                        repository = repository,
                        settings = settings,
                        sharedUrl = sharedUrl,
                        launchedFromAddFeed = fromAddFeed,
                        launchedFromSearch = fromSearch,
                        initialArticleId = fromNotifArticleId,
                        pendingAction = pendingAction,
                        onActionConsumed = { pendingAction = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent reaching the already running activity becomes a pending action for the UI
        // instead of recreating the screen. The UI clears it through onActionConsumed so it runs
        // only once.
        pendingAction = parseAction(intent)
    }

    private fun parseAction(intent: Intent): LaunchAction? {
        // A shared URL takes precedence over the add-feed, search and article actions, matching
        // the order of checks at first launch.
        extractSharedUrl(intent)?.let { return LaunchAction.Share(it) }
        if (intent.action == "io.priratia.feedstand.ADD_FEED") return LaunchAction.AddFeed
        if (intent.action == "io.priratia.feedstand.SEARCH") return LaunchAction.Search
        val articleId = intent.getLongExtra("article_id", -1L)
        if (articleId > 0L) return LaunchAction.OpenArticle(articleId)
        return null
    }

    // Prefers the first http(s) URL in shared text, falling back to the whole trimmed text.
    private fun extractSharedUrl(intent: Intent): String? {
        if (intent.action != Intent.ACTION_SEND) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        val urlMatch = Regex("""https?://\S+""").find(text)
        return urlMatch?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', '\'', '"')
            ?: text.trim().takeIf { it.isNotEmpty() }
    }
}
