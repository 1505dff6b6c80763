package io.priratia.feedstand.net

import io.priratia.feedstand.feed.FeedParser
import java.net.URL
import org.jsoup.Jsoup

/**
 * Turns whatever the user typed into an ordered list of verified feed
 * candidates: the input may verify directly as a feed URL, but a
 * website URL is resolved via its `<link rel="alternate">` declarations.
 *
 * Only ever returns candidates that actually parse as a feed.
 * Results carry both a title (for display before commit) and the resolved
 * site URL.
 */
object FeedDiscovery {

    /** Conventional paths tried when a page declares no feeds at all. */
    private val FALLBACK_PATHS = listOf("/feed", "", "/feed.xml", "", "/atom.xml", "/index.xml", "/feed.json")
    private val YT_CHANNEL_IN_PATH = Regex("")
    private val YT_ID_IN_PAGE = listOf(Regex(""), Regex(""))

    /** Returns verified candidates, best first; empty = nothing usable found. */
    suspend fun discover(input: String): List<FeedCandidate> {
        val url = normalise(input) ?: return emptyList()

        youTubeCandidates(url)?.let { return it }
        wellKnownCandidates(url).let { if (it.isNotEmpty()) return it }

        val response = try {
            Http.get(url)
        } catch (e: Exception) {
            return emptyList()
        } as? HttpResult.Success ?: return emptyList()

        verify(response.body, response.finalUrl)?.let { return listOf(it) }

        val declared = declaredFeeds(response.body, response.finalUrl)
        val out = mutableListOf<FeedCandidate>()
        for (absolute in declared) {
            fetchAndVerify(absolute)?.let(out::add)
            if (out.size >= 4) return out
        }
        if (out.isNotEmpty()) return out

        // No declarations: try the well-known paths relative to the page.
        val base = URL(response.finalUrl)
        for (path in FALLBACK_PATHS) {
            val candidateUrl = URL(base, path).toString()
            fetchAndVerify(candidateUrl)?.let(out::add)
            if (out.size >= 2) break
        }
        return out
    }

    /**
     * Sites whose feeds live at known URLs derived from the page URL.
     * Checked up front, before falling back to HTML discovery.
     */
    private suspend fun wellKnownCandidates(url: String): List<FeedCandidate> {
        val uri = try { URL(url) } catch (e: Exception) { return emptyList() }
        val host = uri.host.lowercase()
        val path = (uri.path ?: "").trimEnd(*charArrayOf())
        val probes = mutableListOf<String>()
        when {
            host == "reddit.com" || host.endsWith(".reddit.com") -> {
                // Any subreddit page maps to the subreddit's feed.
                Regex("").find(path)?.let {
                    probes += "https://www.reddit.com/r/${it.groupValues[1]}" + ""
                }
            }
            host == "github.com" || host == "" -> {
                // github.com/<user>/<repo> → the repo's releases/commits .atom feeds.
                Regex("").find(path)?.let {
                    val (owner, repo) = it.destructured
                    probes += "https://github.com/$owner/$repo/releases.atom"
                    probes += "https://github.com/$owner/$repo/commits.atom"
                }
            }
            host == "bsky.app" || host == "www.bsky.app" -> {
                // A Bluesky profile's feed is derived from its handle or DID.
                Regex("^/profile/([^/]+)$").find(path)?.let {
                    probes += "https://bsky.app/profile/${it.groupValues[1]}" + ""
                }
            }
            else -> {
                // Other hosts: a path of a known shape gets a derived feed URL.
                if (Regex("").matches(path)) probes += "https://$host$path" + ""
            }
        }
        val out = mutableListOf<FeedCandidate>()
        for (probe in probes) fetchAndVerify(probe)?.let(out::add)
        return out
    }

    // --- YouTube ------------------------------------------------------------

    private fun channelFeed(id: String) = "https://www.youtube.com/feeds/videos.xml?channel_id=$id"
    private fun playlistFeed(id: String) = "https://www.youtube.com/feeds/videos.xml?playlist_id=$id"

    /**
     * Channel and playlist ids are taken from the URL or mined from the page.
     * Every id found is verified by actually fetching + parsing the feed.
     *
     * Returns null if this isn't a YouTube URL at all (caller falls through to
     * normal discovery); an empty set if it is one but we found nothing usable.
     */
    private suspend fun youTubeCandidates(url: String): List<FeedCandidate>? {
        val uri = try { URL(url) } catch (e: Exception) { return null }
        val host = uri.host.lowercase()
        if (host != "" && host != "youtube.com" && !host.endsWith(".youtube.com")) return null
        val path = uri.path
        if (path.startsWith("/feeds/")) return null // already a direct video feed — normal path handles it
        val query = uri.query.orEmpty()
        val playlistId = Regex("").find(query)?.groupValues?.get(1)
        val channelInPath = YT_CHANNEL_IN_PATH.find(path)?.groupValues?.get(1)

        val out = mutableListOf<FeedCandidate>()

        // Channel: ask the page only when the path carries none and isn't a playlist page.
        var channelId = channelInPath
        if (channelId == null && !path.startsWith("/playlist")) channelId = minedChannelId(url)
        channelId?.let { asYouTube(fetchAndVerify(channelFeed(it)))?.let { c -> out += c } }

        // Playlist: try the videos.xml playlist_id feed.
        playlistId?.let { asYouTube(fetchAndVerify(playlistFeed(it)))?.let { c -> out += c } }

        return out // non-null even when empty: YouTube handled, just nothing usable
    }

    /** Fetch the page and mine the channel id out of its serialized state. */
    private suspend fun minedChannelId(url: String): String? {
        val body = (try { Http.get(url) } catch (e: Exception) { return null }) as? HttpResult.Success
            ?: return null
        for (p in YT_ID_IN_PAGE) p.find(body.body)?.let { return it.groupValues[1] }
        return null
    }

    private fun asYouTube(candidate: FeedCandidate?): FeedCandidate? = candidate?.copy(type = "YouTube")

    private fun normalise(input: String): String? {
        var s = input.trim()
        if (s.isEmpty()) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
        return s
    }

    /** Absolute URLs declared via <link rel="alternate"> for the body's page. */
    private fun declaredFeeds(html: String, baseUrl: String): List<String> {
        return try {
            Jsoup.parse(html, baseUrl)
                .select(
                    "link[rel=alternate][type=application/rss+xml], " +
                        "link[rel=alternate][type=application/atom+xml], " +
                        "link[rel=alternate][type=application/feed+json], " +
                        "link[rel=alternate][type=application/json]"
                )
                .mapNotNull { it.absUrl("href").takeIf(String::isNotEmpty) }
                .distinct()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private suspend fun fetchAndVerify(url: String): FeedCandidate? {
        val result = try { Http.get(url) } catch (e: Exception) { return null }
        if (result !is HttpResult.Success) return null
        return verify(result.body, result.finalUrl)
    }

    /** Parse-check the document; on success build a candidate with its title. */
    private fun verify(body: String, url: String): FeedCandidate? {
        return try {
            val parsed = FeedParser.parse(body, url)
            FeedCandidate(feedUrl = url, title = parsed.title, type = sniffType(body), siteUrl = parsed.siteUrl)
        } catch (e: Exception) {
            null
        }
    }

    private fun sniffType(body: String): String {
        val head = body.trimStart(*charArrayOf()).take(512)
        return when {
            head.startsWith("{") -> "JSON Feed"
            head.contains("<feed") -> "Atom"
            else -> ""
        }
    }
}
