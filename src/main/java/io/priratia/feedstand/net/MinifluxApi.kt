/*
 * Wraps the Miniflux REST API: each public method sends one request through call and turns the
 * JSON reply into MfCategory, MfFeed, MfEntry or MfEntriesPage values, using parseFeed and
 * parseEntry for feeds and entries. call adds the X-Auth-Token header and turns both network
 * failures and HTTP error statuses into MinifluxException, so callers deal with one exception
 * type. The only state is the base URL and token, both set in the constructor, so calls can come
 * in any order.
 */
package io.priratia.feedstand.net

import io.priratia.feedstand.feed.Dates
import org.json.JSONArray
import org.json.JSONObject

/** Miniflux REST API client. */
class MinifluxApi(baseUrl: String, private val token: String) {
  private val base = baseUrl.trim().trimEnd('/')

  class MinifluxException(message: String) : Exception(message)

  /** Raw request; throws [MinifluxException] on network failure or status >= 400 (with Miniflux's error message when present). */
  private suspend fun call(method: String, path: String, body: String? = null): Http.ApiResponse {
    val res = try {
      Http.request(method, "$base$path", mapOf("X-Auth-Token" to token), body)
    } catch (e: Exception) {
      throw MinifluxException(e.message ?: "Network error")
    }
    if (res.code >= 400) {
      // If the error body is not JSON, or has no non-empty error_message, the message falls back
      // to the status, such as "HTTP 404".
      val msg = try {
        JSONObject(res.body).optString("error_message").takeIf { it.isNotEmpty() }
      } catch (_: Exception) {
        null
      }
      throw MinifluxException(msg ?: "HTTP ${res.code}")
    }
    return res
  }

  suspend fun me(): String = JSONObject(call("GET", "/v1/me").body).optString("username").ifEmpty { "unknown" }

  suspend fun categories(): List<MfCategory> {
    val arr = JSONArray(call("GET", "/v1/categories").body)
    // mapNotNull drops array elements that are not objects; getLong still throws if an object has
    // no id.
    return (0 until arr.length()).mapNotNull {
      arr.optJSONObject(it)?.let { o -> MfCategory(o.getLong("id"), o.optString("title")) }
    }
  }

  suspend fun createCategory(title: String): MfCategory {
    val res = call("POST", "/v1/categories", JSONObject().put("title", title).toString()).body
    val o = JSONObject(res)
    return MfCategory(o.getLong("id"), o.optString("title"))
  }

  suspend fun feeds(): List<MfFeed> {
    val arr = JSONArray(call("GET", "/v1/feeds").body)
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseFeed) }
  }

  /** Create a feed; returns the new feed's id. */
  suspend fun createFeed(feedUrl: String): Long {
    val body = call("POST", "/v1/feeds", JSONObject().put("feed_url", feedUrl).toString()).body
    return JSONObject(body).getLong("feed_id")
  }

  /**
   * Only non-null arguments are written, so those fields stay unchanged; with both null the body
   * is "{}".
   */
  suspend fun updateFeed(id: Long, title: String? = null, categoryId: Long? = null) {
    val o = JSONObject()
    if (title != null) o.put("title", title)
    if (categoryId != null) o.put("category_id", categoryId)
    call("PUT", "/v1/feeds/$id", o.toString())
  }

  suspend fun deleteFeed(id: Long) {
    call("DELETE", "/v1/feeds/$id")
  }

  /** query is the already-encoded list query (e.g. "status=unread&limit=50"). */
  suspend fun entries(query: String): MfEntriesPage {
    val o = JSONObject(call("GET", "/v1/entries?$query").body)
    // A reply without an entries array gives an empty list, and a missing total reads as 0.
    val arr = o.optJSONArray("entries") ?: JSONArray()
    val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseEntry) }
    return MfEntriesPage(o.optInt("total"), list)
  }

  suspend fun entry(id: Long): MfEntry = parseEntry(JSONObject(call("GET", "/v1/entries/$id").body))

  suspend fun setEntriesStatus(ids: List<Long>, status: String) {
    // An empty id list returns at once, without any request.
    if (ids.isEmpty()) return
    val body = JSONObject().put("entry_ids", JSONArray(ids)).put("status", status).toString()
    call("PUT", "/v1/entries", body)
  }

  suspend fun toggleBookmark(id: Long) {
    call("PUT", "/v1/entries/$id/bookmark")
  }

  private fun parseFeed(o: JSONObject): MfFeed = MfFeed(
    id = o.getLong("id"),
    feedUrl = o.optString("feed_url"),
    siteUrl = o.optString("site_url").ifEmpty { null },
    title = o.optString("title").ifEmpty { o.optString("feed_url") },
    categoryId = o.optJSONObject("category")?.optLong("id"),
  )

  private fun parseEntry(o: JSONObject): MfEntry = MfEntry(
    id = o.getLong("id"),
    feedId = o.getLong("feed_id"),
    title = o.optString("title").ifEmpty { "Untitled" },
    url = o.optString("url").ifEmpty { null },
    author = o.optString("author").ifEmpty { null },
    contentHtml = o.optString("content").ifEmpty { null },
    publishedAt = Dates.parse(o.optString("published_at").ifEmpty { null }),
    changedAt = Dates.parse(o.optString("changed_at").takeIf { it.isNotEmpty() }),
    read = o.optString("status") == "read",
    starred = o.optBoolean("starred"),
  )
}
