/*
 * Turns a downloaded feed body into a ParsedFeed of ParsedItems, accepting RSS 2.0, RSS 1.0/RDF,
 * Atom and JSON Feed. parse picks JSON or XML from the first non-blank character, and parseXml
 * then picks the RSS or Atom path from the root element's local name. The XML paths share one pull
 * parser whose cursor each helper moves: per-item and per-element helpers consume their whole
 * subtree, so the outer loop resumes after it. Titles and authors go through plain, and any body
 * that cannot be read as a feed raises NotAFeedException.
 */
package io.priratia.feedstand.feed

import android.util.Xml
import java.io.StringReader
import org.json.JSONObject
import org.jsoup.Jsoup
import org.xmlpull.v1.XmlPullParser

object FeedParser {
    /**
     * Raised for bodies that are not a recognisable feed; parseXml does not catch
     * XmlPullParserException, so malformed XML reaches the caller as that exception rather than
     * this one.
     */
    class NotAFeedException(message: String) : Exception(message)

    /**
     * Namespace URIs are compared against parser.namespace to tell same-named elements apart, such
     * as media:content versus Atom content.
     */
    private const val DC_NS = "http://purl.org/dc/elements/1.1/"
    private const val CONTENT_NS = "http://purl.org/rss/1.0/modules/content/"
    private const val MEDIA_NS = "http://search.yahoo.com/mrss/"
    private const val ATOM_NS = "http://www.w3.org/2005/Atom"
    private const val RSS1_NS = "http://purl.org/rss/1.0/"

    /**
     * Reduces a title or author to plain text: anything containing `&` or `<`
     * goes through a full HTML parse so entities are decoded and markup is
     * dropped; anything else is only trimmed.
     */
    private fun plain(raw: String): String =
        if (raw.any { it == '&' || it == '<' }) Jsoup.parse(raw).text().trim() else raw.trim()

    /** Parse [body] as RSS, RDF, Atom, or JSON Feed. */
    fun parse(body: String, sourceUrl: String): ParsedFeed {
        val trimmed = body.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        return when {
            trimmed.startsWith("{") -> parseJsonFeed(trimmed, sourceUrl)
            trimmed.startsWith("<") -> parseXml(trimmed, sourceUrl)
            else -> throw NotAFeedException("Response is neither XML nor JSON")
        }
    }

    private fun parseXml(body: String, sourceUrl: String): ParsedFeed {
        val parser = Xml.newPullParser()
        // With namespaces processed, parser.name is the local name, so an rdf:RDF root reports
        // "RDF", and namespace returns the element's URI for the checks below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(body))
        // Advance to the document root.
        while (parser.eventType != XmlPullParser.START_TAG) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                throw NotAFeedException("Empty document")
            }
            parser.next()
        }
        return when (parser.name) {
            "rss", "RDF" -> parseRss(parser, sourceUrl)
            "feed" -> parseAtom(parser, sourceUrl)
            else -> throw NotAFeedException("Unrecognised root element <${parser.name}>")
        }
    }

    private fun parseRss(parser: XmlPullParser, sourceUrl: String): ParsedFeed {
        var title: String? = null
        var siteLink: String? = null
        val items = mutableListOf<ParsedItem>()
        // Unmatched elements are not skipped, so this loop walks into every element of the
        // document; only item elements are consumed whole by parseRssItem, which covers RSS 2.0
        // items inside channel as well as RDF items that sit beside channel.
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                val ns = parser.namespace ?: ""
                when {
                    name == "item" -> items += parseRssItem(parser)
                    // The depth limit keeps the channel title (rss=1, channel=2, title=3) and
                    // rejects deeper ones such as channel/image/title at depth 4; the null check
                    // keeps the first match.
                    name == "title" && title == null && parser.depth <= 3 ->
                        title = readElementText(parser).trim()
                    // Atom-namespaced links in the channel, such as atom:link, are ignored so they
                    // cannot replace the site's own link.
                    name == "link" && siteLink == null && parser.depth <= 3 && ns != ATOM_NS ->
                        siteLink = readElementText(parser).trim().ifEmpty { null }
                }
            }
            event = parser.next()
        }
        // An empty title element still counts as found, since it yields "" rather than null; the
        // title then falls back to sourceUrl on the next line.
        if (title == null && items.isEmpty()) throw NotAFeedException("No channel title or items found")
        return ParsedFeed(plain(title ?: "").ifEmpty { null } ?: sourceUrl, siteLink, items)
    }

    private fun parseRssItem(parser: XmlPullParser): ParsedItem {
        var title = ""
        var link: String? = null
        var guid: String? = null
        var author: String? = null
        var publishedAt: Long? = null
        var description: String? = null
        var contentEncoded: String? = null
        var image: String? = null

        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name == "item") &&
            event != XmlPullParser.END_DOCUMENT
        ) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                // RSS 1.0 (RDF) items carry their elements in the RSS 1.0 namespace; they count as plain.
                val ns = (parser.namespace ?: "").takeUnless { it == RSS1_NS } ?: ""
                when {
                    name == "title" && ns == "" -> title = readElementText(parser).trim()
                    name == "link" && ns == "" -> link = readElementText(parser).trim().ifEmpty { null }
                    name == "guid" && ns == "" -> guid = readElementText(parser).trim().ifEmpty { null }
                    // pubDate overwrites unconditionally while dc:date only fills an empty value,
                    // so pubDate wins whichever order the two appear in.
                    name == "pubDate" && ns == "" -> publishedAt = Dates.parse(readElementText(parser))
                    name == "date" && ns == DC_NS -> {
                        // When publishedAt is already set the dc:date element is not consumed; its
                        // text and end tag then pass through the loop harmlessly.
                        if (publishedAt == null) publishedAt = Dates.parse(readElementText(parser))
                    }
                    // creator overwrites while author only fills a gap, so dc:creator is preferred
                    // whether it comes before or after author.
                    name == "creator" && (ns == DC_NS || ns == "") ->
                        author = readElementText(parser).trim().ifEmpty { null }
                    name == "author" && ns == "" -> author = author ?: readElementText(parser).trim().ifEmpty { null }
                    name == "description" && ns == "" -> description = readElementText(parser)
                    name == "encoded" && (ns == CONTENT_NS || ns == "") ->
                        contentEncoded = readElementText(parser)
                    // The first image found via media:thumbnail, an image
                    // media:content or an image enclosure is kept.
                    name == "thumbnail" && (ns == MEDIA_NS || ns == "") -> {
                        if (image == null) image = parser.getAttributeValue(null, "url")
                        skipElement(parser)
                    }
                    // This branch does not skip the element, so its children, such as a nested
                    // media:thumbnail, are still visited by the loop and can supply the image.
                    name == "content" && ns == MEDIA_NS -> {
                        if (image == null) {
                            val medium = parser.getAttributeValue(null, "medium")
                            val mime = parser.getAttributeValue(null, "type") ?: ""
                            if (medium == "image" || mime.startsWith("image/")) {
                                image = parser.getAttributeValue(null, "url")
                            }
                        }
                    }
                    name == "enclosure" && ns == "" -> {
                        // Only enclosures with an image MIME type count.
                        if (image == null && (parser.getAttributeValue(null, "type") ?: "").startsWith("image/")) {
                            image = parser.getAttributeValue(null, "url")
                        }
                        skipElement(parser)
                    }
                    else -> skipElement(parser)
                }
            }
            event = parser.next()
        }
        // An item with a blank title is titled by its link, or "Untitled" when there is no link
        // either.
        return ParsedItem(
            guid = guid,
            link = link,
            title = plain(title).ifEmpty { link ?: "Untitled" },
            author = author?.let { plain(it).ifEmpty { null } },
            publishedAt = publishedAt,
            summaryHtml = description,
            contentHtml = contentEncoded,
            thumbnailUrl = image,
        )
    }

    /**
     * Same overall shape as parseRss, but feed-level fields are matched only at depth 2, directly
     * under the feed root.
     */
    private fun parseAtom(parser: XmlPullParser, sourceUrl: String): ParsedFeed {
        var title: String? = null
        var siteLink: String? = null
        val items = mutableListOf<ParsedItem>()
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                val depth = parser.depth
                when {
                    name == "entry" -> items += parseAtomEntry(parser)
                    name == "title" && title == null && depth == 2 ->
                        title = readElementText(parser).trim()
                    // Only alternate links, or links with no rel, become the site link; rel="self"
                    // and similar are skipped.
                    name == "link" && depth == 2 -> {
                        val rel = parser.getAttributeValue(null, "rel")
                        if (siteLink == null && (rel == null || rel == "alternate")) {
                            siteLink = parser.getAttributeValue(null, "href")
                        }
                        skipElement(parser)
                    }
                }
            }
            event = parser.next()
        }
        if (title == null && items.isEmpty()) throw NotAFeedException("No feed title or entries found")
        return ParsedFeed(plain(title ?: "").ifEmpty { null } ?: sourceUrl, siteLink, items)
    }

    /**
     * Unmatched children, including a nested source element, are skipped whole, so a source's own
     * title, id or updated cannot overwrite the entry's values.
     */
    private fun parseAtomEntry(parser: XmlPullParser): ParsedItem {
        var title = ""
        var link: String? = null
        var id: String? = null
        var author: String? = null
        var published: Long? = null
        var updated: Long? = null
        var summary: String? = null
        var content: String? = null
        var image: String? = null

        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name == "entry") &&
            event != XmlPullParser.END_DOCUMENT
        ) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                val ns = parser.namespace ?: ""
                when {
                    // media:title does not match here and falls through to skipElement.
                    name == "title" && ns != MEDIA_NS -> title = readElementText(parser).trim()
                    name == "id" -> id = readElementText(parser).trim().ifEmpty { null }
                    name == "link" -> {
                        val rel = parser.getAttributeValue(null, "rel")
                        // The first link that is alternate or has no rel becomes the entry link;
                        // later links are skipped.
                        if (link == null && (rel == null || rel == "alternate")) {
                            link = parser.getAttributeValue(null, "href")
                        }
                        skipElement(parser)
                    }
                    name == "published" -> published = Dates.parse(readElementText(parser))
                    name == "updated" -> updated = Dates.parse(readElementText(parser))
                    // Each author element that has a non-empty name overwrites the previous one,
                    // so the last named author is kept.
                    name == "author" -> parseAtomAuthor(parser)?.let { author = it }
                    name == "summary" -> summary = readElementText(parser)
                    // readElementText keeps only text nodes, so escaped HTML content comes back as
                    // a markup string while inline xhtml content loses its tags.
                    name == "content" && ns != MEDIA_NS -> content = readElementText(parser)
                    name == "thumbnail" && (ns == MEDIA_NS || ns == "") -> {
                        if (image == null) image = parser.getAttributeValue(null, "url")
                        skipElement(parser)
                    }
                    name == "content" && ns == MEDIA_NS -> {
                        if (image == null) {
                            val medium = parser.getAttributeValue(null, "medium")
                            val mime = parser.getAttributeValue(null, "type") ?: ""
                            if (medium == "image" || mime.startsWith("image/")) {
                                image = parser.getAttributeValue(null, "url")
                            }
                        }
                    }
                    else -> skipElement(parser)
                }
            }
            event = parser.next()
        }
        // published is preferred over updated whatever their order in the entry.
        return ParsedItem(
            guid = id,
            link = link,
            title = plain(title).ifEmpty { link ?: "Untitled" },
            author = author?.let { plain(it).ifEmpty { null } },
            publishedAt = published ?: updated,
            summaryHtml = summary,
            contentHtml = content,
            thumbnailUrl = image,
        )
    }

    /** Cursor is on <author>; returns the nested <name> (if any). */
    private fun parseAtomAuthor(parser: XmlPullParser): String? {
        var authorName: String? = null
        // Children other than name are skipped whole, and the loop stops at the closing author
        // tag, leaving the cursor there for the caller's next call.
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name == "author") &&
            event != XmlPullParser.END_DOCUMENT
        ) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.name == "name") authorName = readElementText(parser).trim().ifEmpty { null }
                else skipElement(parser)
            }
            event = parser.next()
        }
        return authorName
    }

    /** Cursor is on a START_TAG; consumes through its matching END_TAG. */
    private fun readElementText(parser: XmlPullParser): String {
        // The depth counter starts at 1 for the open tag and ends on its matching END_TAG, so text
        // from nested elements is concatenated too; next() reports CDATA sections as TEXT, so
        // CDATA-wrapped HTML is captured as well.
        val sb = StringBuilder()
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.TEXT -> sb.append(parser.text)
                // A truncated document returns whatever text was collected so far instead of
                // looping.
                XmlPullParser.END_DOCUMENT -> return sb.toString()
            }
        }
        return sb.toString()
    }

    /** Cursor is on a START_TAG; skips its entire subtree. */
    private fun skipElement(parser: XmlPullParser) {
        // Leaves the cursor on the matching END_TAG, the same position readElementText leaves it
        // in, so callers advance with next() in both cases.
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    private fun parseJsonFeed(body: String, sourceUrl: String): ParsedFeed {
        // Any parse failure from JSONObject is rethrown as NotAFeedException carrying the original
        // message.
        val root = try {
            JSONObject(body)
        } catch (e: Exception) {
            throw NotAFeedException("Invalid JSON: ${e.message}")
        }
        // The version check accepts any string containing "jsonfeed.org", which covers both the
        // 1.0 and 1.1 version URLs.
        if (!root.optString("version").contains("jsonfeed.org")) {
            throw NotAFeedException("JSON document is not a JSON Feed")
        }
        val items = mutableListOf<ParsedItem>()
        root.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped rather than failing the whole
                // feed.
                val o = arr.optJSONObject(i) ?: continue
                // The first entry of the authors array is tried first and the single author object
                // second, so a feed carrying both uses authors.
                val author = o.optJSONArray("authors")?.optJSONObject(0)?.optString("name")?.ifEmpty { null }
                    ?: o.optJSONObject("author")?.optString("name")?.ifEmpty { null }
                items += ParsedItem(
                    guid = o.optString("id").ifEmpty { null },
                    link = o.optString("url").ifEmpty { null },
                    title = plain(o.optString("title")).ifEmpty { o.optString("url").ifEmpty { "Untitled" } },
                    author = author?.let { plain(it).ifEmpty { null } },
                    publishedAt = Dates.parse(o.optString("date_published").ifEmpty { null }),
                    summaryHtml = o.optString("summary").ifEmpty { null },
                    contentHtml = o.optString("content_html").ifEmpty {
                        // Plain-text content is used only when content_html is missing or empty,
                        // and is then stored in the HTML field unchanged.
                        o.optString("content_text").ifEmpty { null }
                    },
                    thumbnailUrl = o.optString("image").ifEmpty { null }
                        ?: o.optString("banner_image").ifEmpty { null },
                )
            }
        }
        return ParsedFeed(
            // Same plain-text treatment as the XML paths; a blank title
            // falls back to the source URL.
            title = plain(root.optString("title")).ifEmpty { sourceUrl },
            siteUrl = root.optString("home_page_url").ifEmpty { null },
            items = items,
        )
    }
}
