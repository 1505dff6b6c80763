package io.priratia.feedstand.net

import java.security.MessageDigest
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Client for the Fever API.
 * Read state is set per item (`mark=item`); unread and saved state is fetched in bulk
 * as id sets (`unread_item_ids` / `saved_item_ids`).
 */
class FeverApi(endpoint: String, private val apiKey: String) {

    class FeverException(message: String) : Exception(message)

    /**
     * Trailing slashes and question marks are stripped so "$base?api" never yields "/?api" or
     * "??api".
     */
    private val base = endpoint.trim().trimEnd('/', '?')

    /** POST `<endpoint>?api<query>` with `api_key` (plus any `extraForm`) in the body. */
    private suspend fun call(query: String, extraForm: String = ""): JSONObject {
        /**
         * Every transport failure is rethrown as FeverException, so callers only ever need to
         * catch that one type.
         */
        val resp = try {
            Http.request(
                method = "POST",
                url = "$base?api$query",
                body = "api_key=$apiKey$extraForm",
            )
        } catch (e: Exception) {
            throw FeverException(e.message ?: "Network error")
        }
        /**
         * Error statuses are rejected before parsing, so an HTML error page reports its status
         * instead of "Not a Fever API endpoint".
         */
        if (resp.code >= 400) throw FeverException("HTTP ${resp.code}")
        val json = try { JSONObject(resp.body) } catch (e: Exception) {
            throw FeverException("Not a Fever API endpoint")
        }
        /**
         * A missing "auth" field reads as 0, so any JSON reply without auth=1 counts as failed
         * authentication.
         */
        if (json.optInt("auth") != 1) {
            throw FeverException("Authentication failed — check the username and password")
        }
        return json
    }

    /**
     * The Fever "key": hex MD5 of `username:password`.
     */
    companion object {
        /**
         * The key depends only on the credentials, so it can be computed once and reused. Each
         * byte becomes two lowercase hex digits, giving 32 characters.
         */
        fun apiKeyFor(username: String, password: String): String {
            val md5 = MessageDigest.getInstance("MD5")
            return md5.digest("$username:$password".toByteArray(Charsets.UTF_8)).joinToString("") { b ->
                "%02x".format(b)
            }
        }
    }

    /** Verify the endpoint and credentials. Throws [FeverException] on any failure. */
    suspend fun verify() { call("") }

    /** All groups. */
    suspend fun groups(): List<FvGroup> {
        val json = call("&groups")
        val array = json.optJSONArray("groups") ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            FvGroup(id = o.getLong("id"), title = o.optString("title"))
        }
    }

    /** Feeds and their group assignments (feed id → group id). */
    suspend fun feeds(): Pair<List<FvFeed>, Map<Long, Long>> {
        val json = call("&feeds")
        val feeds = json.optJSONArray("feeds")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                val o = array.optJSONObject(i) ?: return@mapNotNull null
                FvFeed(
                    id = o.getLong("id"),
                    title = o.optString("title").ifEmpty { o.optString("url") },
                    feedUrl = o.optString("url"),
                    siteUrl = o.optString("site_url").ifEmpty { null },
                )
            }
        } ?: emptyList()
        val groupMap = mutableMapOf<Long, Long>()
        json.optJSONArray("feeds_groups")?.let { array ->
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val groupId = o.optLong("group_id")
                // The feed ids are one comma-separated string, e.g. "3,7, 9" maps feeds 3, 7 and 9
                // to this group. Blank or non-numeric entries are dropped. A feed listed in
                // several groups keeps the last group seen.
                o.optString("feed_ids").split(",").mapNotNull { it.trim().toLongOrNull() }
                    .forEach { groupMap[it] = groupId }
            }
        }
        return feeds to groupMap
    }

    /** Items with id greater than [sinceId]. */
    suspend fun itemsSince(sinceId: Long): List<FvItem> {
        val json = call("&items&since_id=$sinceId")
        val array = json.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            FvItem(
                id = o.getLong("id"),
                feedId = o.getLong("feed_id"),
                title = o.optString("title").ifEmpty { "Untitled" },
                author = o.optString("author").ifEmpty { null },
                contentHtml = o.optString("html").ifEmpty { null },
                url = o.optString("url").ifEmpty { null },
                read = o.optInt("is_read") == 1,
                saved = o.optInt("is_saved") == 1,
                createdAt = o.optLong("created_on_time").takeIf { it > 0 }?.let { it * 1000 },
            )
        }
    }

    /** The full current unread id set, in one call. */
    suspend fun unreadItemIds(): Set<Long> = idSet("&unread_item_ids", "unread_item_ids")

    /** The full current saved id set. */
    suspend fun savedItemIds(): Set<Long> = idSet("&saved_item_ids", "saved_item_ids")

    private suspend fun idSet(query: String, field: String): Set<Long> {
        val json = call(query)
        val raw = json.optString(field)
        // An empty or missing field gives an empty set, because "" splits to one blank entry that
        // fails to parse.
        return raw.split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
    }

    /** Mirror an item state change to the server; `action` is sent as the `as` value. */
    suspend fun markItem(id: Long, action: String) {
        // An empty query sends the mark in the form body, after api_key.
        call("", "&mark=item&as=$action&id=$id")
    }
}
