package io.priratia.feedstand.feed

import android.util.Xml
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.GroupEntity
import java.io.IOException
import java.io.InputStream
import kotlin.collections.ArrayDeque
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** Minimal OPML import/export. Flat <outline type="rss" xmlUrl=... title=...> with an optional
 *  parent grouping outline. */
object Opml {

    fun export(feeds: List<FeedEntity>, groups: List<GroupEntity>): String = buildString {
        appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        appendLine("<opml version=\"2.0\">")
        appendLine("  <head><title>Feedstand subscriptions</title></head>")
        appendLine("  <body>")
        // Ungrouped feeds go first, directly under body, so they never nest inside a group outline
        // on re-import.
        feeds.filter { it.groupId == null }.forEach { appendFeed(it, "    ") }
        for (g in groups) {
            val inGroup = feeds.filter { it.groupId == g.id }
            // Empty groups are dropped, so a group with no feeds does not survive an export and
            // re-import.
            if (inGroup.isEmpty()) continue
            appendLine("    <outline text=\"${escape(g.name)}\" title=\"${escape(g.name)}\">")
            inGroup.forEach { appendFeed(it, "      ") }
            appendLine("    </outline>")
        }
        appendLine("  </body>")
        appendLine("</opml>")
    }

    private fun StringBuilder.appendFeed(feed: FeedEntity, indent: String) {
        append(indent)
        append("<outline type=\"rss\" text=\"").append(escape(feed.title))
        append("\" title=\"").append(escape(feed.title))
        append("\" xmlUrl=\"").append(escape(feed.url)).append('"')
        if (feed.siteUrl != null) append(" htmlUrl=\"").append(escape(feed.siteUrl)).append('"')
        appendLine("/>")
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun import(input: InputStream): List<OpmlEntry> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        // Keyed by URL so feeds listed under multiple groups dedupe to one entry.
        val out = LinkedHashMap<String, OpmlEntry>()
        // Each start tag pushes exactly one frame and each end tag pops one, so depth stays
        // balanced even for feed outlines.
        val stack = ArrayDeque<String?>() // group name per outline depth, null if no group
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only outline tags touch the stack; for text and other events the name is null, which
            // never equals "outline".
            if (parser.name.equals("outline", ignoreCase = true)) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val xmlUrl = parser.getAttributeValue(null, "xmlUrl")
                        val title = parser.getAttributeValue(null, "title")
                            ?: parser.getAttributeValue(null, "text")
                        // A blank title becomes null, and a blank group name then counts as no
                        // group when the nearest one is looked up.
                        val cleanTitle = title?.takeIf { it.isNotBlank() }
                        if (!xmlUrl.isNullOrBlank()) {
                            // A leaf feed: take the nearest enclosing group, and push a null
                            // frame so the matching end tag has something to pop.
                            out.putIfAbsent(
                                xmlUrl.trim(),
                                OpmlEntry(
                                    url = xmlUrl.trim(),
                                    title = cleanTitle,
                                    group = stack.asReversed().filterNotNull().firstOrNull(),
                                    siteUrl = parser.getAttributeValue(null, "htmlUrl")
                                        ?.takeIf { it.isNotBlank() },
                                ),
                            )
                            // A feed outline that also has children leaves a null frame, so its
                            // children take the next group out instead.
                            stack.addLast(null)
                        } else {
                            stack.addLast(cleanTitle)
                        }
                    }
                    // removeLastOrNull keeps a stray end tag from throwing on an empty stack.
                    XmlPullParser.END_TAG -> stack.removeLastOrNull()
                }
            }
            event = parser.next()
        }
        return out.values.toList()
    }

    /**
     * Ampersand is replaced first so the entities added later are not escaped twice, e.g. "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    private fun escape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
