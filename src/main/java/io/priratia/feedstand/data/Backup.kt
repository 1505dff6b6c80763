/*
 * Serialises feeds, groups, mute and keep rules, saved searches, per-article read/star/scroll
 * state, starred and saved article bodies, and display settings into one indented JSON document,
 * and merges such a document back into the database. Export swaps every database row id for a
 * portable key, a group name or a feed URL. Restore resolves those keys back to ids that it looks
 * up or inserts on the way. Restore's sections depend on each other in order: groups fill the name
 * map the feeds use, and feeds fill the URL map that rules and every article section need.
 * Articles are inserted before the state section runs, so restored rows can receive state too.
 */
package io.priratia.feedstand.data

import io.priratia.feedstand.ColourScheme
import io.priratia.feedstand.ContentWidth
import io.priratia.feedstand.DateStyle
import io.priratia.feedstand.ListDensity
import io.priratia.feedstand.ListStyle
import io.priratia.feedstand.ReaderFont
import io.priratia.feedstand.ReaderStyle
import io.priratia.feedstand.ReaderTheme
import io.priratia.feedstand.RefreshInterval
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TitleFont
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manual backup: a plain JSON file the user holds.
 *
 * It excludes the body cache (`fullContentHtml` on non-starred rows); only
 * their read/star/scroll state is kept. Starred and saved articles' full
 * bodies *are* included.
 */
object Backup {

    /**
     * Written into every export as "version"; restore never reads it back and only checks the
     * "format" marker.
     */
    const val FORMAT_VERSION = 1

    /**
     * The feed and group lists are read once and turned into id-to-name and id-to-URL maps, and
     * every later section uses them so the file holds names and URLs rather than this database's
     * row ids.
     */
    suspend fun export(db: AppDatabase, settings: Settings): String {
        val root = JSONObject()
        root.put("format", "feedstand-backup")
        root.put("version", FORMAT_VERSION)
        // Informational only; restore does not use this timestamp.
        root.put("exportedAt", System.currentTimeMillis())

        val feeds = db.feeds().all()
        val groups = db.groups().allOnce()
        val groupNameById = groups.associate { it.id to it.name }
        val feedUrlById = feeds.associate { it.id to it.url }

        // Groups are stored as bare names and feeds point at them by name, so on restore two
        // groups with the same name map to a single local group.
        root.put("groups", JSONArray(groups.map { it.name }))

        val feedsArray = JSONArray()
        for (f in feeds) {
            feedsArray.put(JSONObject().apply {
                put("url", f.url)
                put("title", f.title)
                f.siteUrl?.let { put("siteUrl", it) }
                // putOpt leaves the key out when the value is null, so a feed with no group, or
                // whose group id isn't in the map, gets no "group" entry and restores ungrouped.
                putOpt("group", f.groupId?.let { gid -> groupNameById[gid] })
                put("notifyNew", f.notifyNew)
                put("autoFullText", f.autoFullText)
            })
        }
        root.put("feeds", feedsArray)

        val muteRules = db.muteRules().allOnce()
        root.put("muteRules", JSONArray(muteRules.map { rule ->
            JSONObject().apply {
                put("phrase", rule.phrase)
                put("kind", rule.kind)
                // A null feed id leaves "feedUrl" out, and restore reads a missing feedUrl as a
                // global rule.
                putOpt("feedUrl", rule.feedId?.let { fid -> feedUrlById[fid] })
            }
        }))

        val searches = db.savedSearches().allOnce()
        root.put("savedSearches", JSONArray(searches.map { it.query }))

        val stateArray = JSONArray()
        // These rows carry only keys, flags and scroll position, not bodies; a row whose feed id
        // isn't in the map gets no feedUrl and is skipped on restore.
        for (s in db.articles().backupState()) {
            stateArray.put(JSONObject().apply {
                putOpt("feedUrl", feedUrlById[s.feedId])
                put("guidHash", s.guidHash)
                put("read", s.isRead)
                put("starred", s.isStarred)
                put("scrollIndex", s.scrollIndex)
                put("scrollOffset", s.scrollOffset)
            })
        }
        root.put("articleState", stateArray)

        val starredArray = JSONArray()
        // Starred articles are written in full, including any fetched fullContentHtml, via the
        // shared articleJson helper.
        for (a in db.articles().allStarredFull()) {
            starredArray.put(articleJson(feedUrlById, a))
        }
        root.put("starredArticles", starredArray)

        // The Saved feed is found by its fixed URL; if it is absent, the "savedArticles" key is
        // omitted and restore's optJSONArray fallback treats it as empty.
        val savedFeed = feeds.firstOrNull { it.url == FeedRepository.SAVED_FEED_URL }
        if (savedFeed != null) {
            // non-starred "Saved" articles (saved-without-starring) — starred
            // ones are already covered by "starredArticles" above
            val savedArray = JSONArray()
            for (a in db.articles().allForFeedFull(savedFeed.id).filter { !it.isStarred }) {
                savedArray.put(articleJson(feedUrlById, a))
            }
            root.put("savedArticles", savedArray)
        }

        // Enums are stored by their constant names so restore can map them back through enumOr,
        // with defaults for names this build doesn't have.
        root.put("settings", JSONObject().apply {
            val ls = settings.listStyle
            put("listDensity", ls.density.name)
            put("listThumbnails", ls.thumbnails)
            put("listSummaryLines", ls.summaryLines)
            put("listTitleFont", ls.titleFont.name)
            put("listDateStyle", ls.dateStyle.name)
            val rs = settings.readerStyle
            put("readerFont", rs.font.name)
            put("readerFontScale", rs.fontScale)
            put("readerLineHeight", rs.lineHeightMult)
            put("readerWidth", rs.contentWidth.name)
            put("readerJustify", rs.justify)
            put("readerTheme", rs.theme.name)
            put("refreshInterval", settings.refreshInterval.name)
            put("refreshOnOpen", settings.refreshOnOpen)
            put("colourScheme", settings.colourScheme.name)
            put("appIcon", settings.appIcon)
            put("showFavicons", settings.showFavicons)
            put("autoMarkRead", settings.autoMarkRead)
        })

        // An indent of 2 keeps the exported file human-readable.
        return root.toString(2)
    }

    /**
     * Optional fields are omitted rather than written as JSON null, because restore reads them
     * with optString(...).ifEmpty { null }, which turns a missing key back into null.
     */
    private fun articleJson(feedUrlById: Map<Long, String>, a: ArticleEntity): JSONObject =
        JSONObject().apply {
            putOpt("feedUrl", feedUrlById[a.feedId])
            put("guidHash", a.guidHash)
            a.link?.let { put("link", it) }
            put("title", a.title)
            a.author?.let { put("author", it) }
            put("publishedAt", a.publishedAt)
            put("summaryText", a.summaryText)
            a.contentHtml?.let { put("contentHtml", it) }
            a.fullContentHtml?.let { put("fullContentHtml", it) }
            a.thumbnailUrl?.let { put("thumbnailUrl", it) }
            put("read", a.isRead)
            put("starred", a.isStarred)
        }

    /**
     * Counts only what restore newly inserted, plus the summed results of applyBackupState; feeds
     * and articles that already existed are not counted.
     */
    data class RestoreSummary(val feeds: Int, val starred: Int, val stateApplied: Int)

    /**
     * Merges a backup into the current database rather than replacing it:
     * groups/feeds/rules/searches are added only where they don't already
     * exist (matched by name/url/phrase/query respectively). Article
     * read/star/scroll state from the "articleState" section is applied to
     * matching rows (re-keyed through the new feed id + guid hash), and the
     * settings section overwrites the current settings.
     */
    suspend fun restore(db: AppDatabase, settings: Settings, json: String): RestoreSummary {
        /**
         * A malformed string makes JSONObject throw here, and a missing or different format marker
         * makes require throw IllegalArgumentException; either way, nothing has been written yet.
         */
        val root = JSONObject(json)
        require(root.optString("format") == "feedstand-backup") { "Not a Feedstand backup" }

        /**
         * One timestamp serves as addedAt for new feeds, fetchedAt for restored articles and the
         * default publishedAt, so everything from a single restore shares it.
         */
        val now = System.currentTimeMillis()

        // groups
        val groupDao = db.groups()
        /**
         * Maps each backup group name to a local id, either an existing group found by name or a
         * newly inserted one; the feeds loop reads this map.
         */
        val groupIdByName = mutableMapOf<String, Long>()
        val groupsArr = root.optJSONArray("groups") ?: JSONArray()
        for (i in 0 until groupsArr.length()) {
            val name = groupsArr.optString(i)
            // Blank names are skipped, so feeds naming them end up ungrouped.
            if (name.isEmpty()) continue
            val existing = groupDao.byName(name)
            groupIdByName[name] = existing?.id ?: groupDao.insert(GroupEntity(name = name))
        }

        // feeds
        val feedDao = db.feeds()
        /**
         * Filled for every backup feed, new or existing; a feed skipped here because its URL is
         * blank loses its rules and articles in the later sections.
         */
        val feedIdByUrl = mutableMapOf<String, Long>()
        var feedsInserted = 0
        val feedsArr = root.optJSONArray("feeds") ?: JSONArray()
        for (i in 0 until feedsArr.length()) {
            val fJson = feedsArr.optJSONObject(i) ?: continue
            val url = fJson.optString("url")
            if (url.isEmpty()) continue
            val groupName = fJson.optString("group").ifEmpty { null }
            val groupId = groupName?.let { groupIdByName[it] }
            val title = fJson.optString("title").ifEmpty { url }
            val siteUrl = fJson.optString("siteUrl").ifEmpty { null }
            val existing = feedDao.byUrl(url)
            // The run block executes only when no feed has this URL, so feedsInserted counts new
            // feeds only.
            val feedId = existing?.id ?: run {
                feedsInserted++
                feedDao.insert(FeedEntity(
                    url = url,
                    title = title,
                    siteUrl = siteUrl,
                    addedAt = now,
                    groupId = groupId,
                ))
            }
            // an already-present feed only takes the backup's group if it
            // has no group yet
            if (existing != null && groupId != null && existing.groupId == null) {
                feedDao.setGroup(feedId, groupId)
            }
            feedIdByUrl[url] = feedId
            // These two flags are written for existing feeds too, so the backup's values replace
            // local ones; absent keys mean notifications off and auto full text on.
            feedDao.setNotify(feedId, fJson.optBoolean("notifyNew", false))
            feedDao.setAutoFullText(feedId, fJson.optBoolean("autoFullText", true))
        }

        // mute/keep rules (global = feedId null, per-feed otherwise)
        val ruleDao = db.muteRules()
        /**
         * A snapshot of the rules present before the restore, used for the duplicate check below.
         */
        val existingRules = ruleDao.allOnce()
        val rulesArr = root.optJSONArray("muteRules") ?: JSONArray()
        for (i in 0 until rulesArr.length()) {
            val rJson = rulesArr.optJSONObject(i) ?: continue
            val phrase = rJson.optString("phrase")
            if (phrase.isEmpty()) continue
            val feedUrl = rJson.optString("feedUrl").ifEmpty { null }
            // If the URL isn't among the restored feeds, feedId is null and the rule is handled as
            // a global one from here on.
            val feedId = feedUrl?.let { feedIdByUrl[it] }
            val kind = rJson.optString("kind").ifEmpty { MuteRuleEntity.KIND_MUTE }
            // keep rules without a feed are skipped
            if (kind == MuteRuleEntity.KIND_KEEP && feedId == null) continue
            // A duplicate must match phrase, feed and kind, so a mute and a keep rule with the
            // same phrase on the same feed can both exist.
            val dupe = existingRules.any { it.phrase == phrase && it.feedId == feedId && it.kind == kind }
            if (dupe) continue
            ruleDao.insert(MuteRuleEntity(phrase = phrase, feedId = feedId, kind = kind))
        }

        // saved searches
        val searchDao = db.savedSearches()
        val searchesArr = root.optJSONArray("savedSearches") ?: JSONArray()
        for (i in 0 until searchesArr.length()) {
            val q = searchesArr.optString(i)
            if (q.isEmpty()) continue
            // Queries are matched exactly; one already saved is left as is.
            if (searchDao.byQuery(q) == null) searchDao.insert(SavedSearchEntity(query = q))
        }

        val articleDao = db.articles()

        // starred articles; a returned id of -1 is not counted as inserted
        var starredInserted = 0
        val starredArr = root.optJSONArray("starredArticles") ?: JSONArray()
        for (i in 0 until starredArr.length()) {
            val aJson = starredArr.optJSONObject(i) ?: continue
            // An article whose feed URL is missing or unknown has no feed to attach to and is
            // skipped.
            val feedId = feedIdByUrl[aJson.optString("feedUrl")] ?: continue
            val guidHash = aJson.optString("guidHash")
            if (guidHash.isEmpty()) continue
            val row = ArticleEntity(
                feedId = feedId,
                guidHash = guidHash,
                link = aJson.optString("link").ifEmpty { null },
                title = aJson.optString("title").ifEmpty { "Untitled" },
                author = aJson.optString("author").ifEmpty { null },
                publishedAt = aJson.optLong("publishedAt", now),
                summaryText = aJson.optString("summaryText"),
                contentHtml = aJson.optString("contentHtml").ifEmpty { null },
                fullContentHtml = aJson.optString("fullContentHtml").ifEmpty { null },
                thumbnailUrl = aJson.optString("thumbnailUrl").ifEmpty { null },
                isRead = aJson.optBoolean("read", true),
                isStarred = true,
                fetchedAt = now,
            ).withDerivedText()
            val id = articleDao.insertAll(listOf(row)).firstOrNull()
            if (id != -1L) starredInserted++
        }

        /**
         * Same mapping as the starred loop, except that read defaults to false and the starred
         * flag is taken from the JSON.
         */
        var savedInserted = 0
        val savedArr = root.optJSONArray("savedArticles") ?: JSONArray()
        for (i in 0 until savedArr.length()) {
            val aJson = savedArr.optJSONObject(i) ?: continue
            val feedId = feedIdByUrl[aJson.optString("feedUrl")] ?: continue
            val guidHash = aJson.optString("guidHash")
            if (guidHash.isEmpty()) continue
            val row = ArticleEntity(
                feedId = feedId,
                guidHash = guidHash,
                link = aJson.optString("link").ifEmpty { null },
                title = aJson.optString("title").ifEmpty { "Untitled" },
                author = aJson.optString("author").ifEmpty { null },
                publishedAt = aJson.optLong("publishedAt", now),
                summaryText = aJson.optString("summaryText"),
                contentHtml = aJson.optString("contentHtml").ifEmpty { null },
                fullContentHtml = aJson.optString("fullContentHtml").ifEmpty { null },
                thumbnailUrl = aJson.optString("thumbnailUrl").ifEmpty { null },
                isRead = aJson.optBoolean("read", false),
                isStarred = aJson.optBoolean("starred", false),
                fetchedAt = now,
            ).withDerivedText()
            val id = articleDao.insertAll(listOf(row)).firstOrNull()
            if (id != -1L) savedInserted++
        }

        // per-article read/star/scroll state
        var stateApplied = 0
        val stateArr = root.optJSONArray("articleState") ?: JSONArray()
        for (i in 0 until stateArr.length()) {
            val sJson = stateArr.optJSONObject(i) ?: continue
            // Rows are re-keyed by the local feed id plus guidHash, since the backup holds no
            // article ids; running after the article inserts lets state land on rows restored just
            // above.
            val feedId = feedIdByUrl[sJson.optString("feedUrl")] ?: continue
            val guidHash = sJson.optString("guidHash")
            if (guidHash.isEmpty()) continue
            // Adds whatever count applyBackupState returns for this key; entries with no matching
            // row contribute that count too.
            stateApplied += articleDao.applyBackupState(
                feedId = feedId,
                guidHash = guidHash,
                read = sJson.optBoolean("read", false),
                starred = sJson.optBoolean("starred", false),
                scrollIndex = sJson.optInt("scrollIndex", 0),
                scrollOffset = sJson.optInt("scrollOffset", 0),
            )
        }

        // settings: applied wholesale
        root.optJSONObject("settings")?.let { s ->
            settings.updateListStyle(ListStyle(
                density = enumOr(s.optString("listDensity"), ListDensity.COMFORTABLE),
                thumbnails = s.optBoolean("listThumbnails", true),
                summaryLines = s.optInt("listSummaryLines", 2).coerceIn(0, 4),
                titleFont = enumOr(s.optString("listTitleFont"), TitleFont.SERIF),
                dateStyle = enumOr(s.optString("listDateStyle"), DateStyle.RELATIVE),
            ))
            // readerLineHeight is read as a double and clamped to 1.2–1.9, so 2.4 restores as 1.9
            // and a missing value as 1.6.
            settings.updateReaderStyle(ReaderStyle(
                font = enumOr(s.optString("readerFont"), ReaderFont.SERIF),
                fontScale = s.optDouble("readerFontScale", 1.0).toFloat().coerceIn(0.8f, 1.5f),
                lineHeightMult = s.optDouble("readerLineHeight", 1.6).toFloat().coerceIn(1.2f, 1.9f),
                contentWidth = enumOr(s.optString("readerWidth"), ContentWidth.MEDIUM),
                justify = s.optBoolean("readerJustify", false),
                theme = enumOr(s.optString("readerTheme"), ReaderTheme.SYSTEM),
            ))
            // enumOr turns an unknown or empty name into RefreshInterval.H1 instead of throwing.
            settings.updateRefreshInterval(enumOr(s.optString("refreshInterval"), RefreshInterval.H1))
            settings.updateRefreshOnOpen(s.optBoolean("refreshOnOpen", true))
            settings.updateColourScheme(enumOr(s.optString("colourScheme"), ColourScheme.FEEDSTAND))
            // An empty or missing icon name becomes "default".
            settings.updateAppIcon(s.optString("appIcon").ifEmpty { "default" })
            settings.updateShowFavicons(s.optBoolean("showFavicons", false))
            settings.updateAutoMarkRead(s.optBoolean("autoMarkRead", false))
        }

        /**
         * The starred count combines both article sections, so saved articles that aren't starred
         * are counted as starred here too.
         */
        return RestoreSummary(
            feeds = feedsInserted,
            starred = starredInserted + savedInserted,
            stateApplied = stateApplied,
        )
    }

    /** Falls back to [fallback] rather than crashing if a value doesn't match this build's enum. */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, fallback: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: fallback
}
