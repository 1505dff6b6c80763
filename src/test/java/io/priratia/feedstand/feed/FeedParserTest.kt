/*
 * Checks that FeedParser.parse maps four feed formats onto the same ParsedFeed and ParsedItem
 * shape: RSS 2.0, RSS 1.0 as RDF, Atom and JSON Feed. Each case parses a literal document, passing
 * the address it was fetched from as the second argument. The whole result is compared with one
 * expected value, so a change in any mapped field fails that case. All four items carry the same
 * publication instant, held in june10.
 */
package io.priratia.feedstand.feed

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedParserTest {
    /**
     * Epoch milliseconds that the RFC 822 pubDate, the dc:date and the Atom published value below
     * must each parse to.
     */
    private val june10 = 1_749_528_000_000L // 2025-06-10T04:00:00Z

    @Test
    fun parsesRss2RdfAtomAndJsonFeed() {
        val rss = FeedParser.parse(
            """<?xml version="1.0"?><rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"
            xmlns:media="http://search.yahoo.com/mrss/"><channel><title>R &amp; S</title><link>https://ex.org/</link>
            <item><title>First</title><link>https://ex.org/1</link><guid>g1</guid><author>ann@ex.org</author>
            <pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><description>Short</description>
            <content:encoded><![CDATA[<p>Full text</p>]]></content:encoded><media:thumbnail url="https://ex.org/t.png"/></item>
            </channel></rss>""", "https://ex.org/rss",
        )
        // The &amp; entity in the channel title comes back decoded. The description fills the
        // summary slot, the CDATA of content:encoded fills the content slot unwrapped, and the url
        // attribute of media:thumbnail becomes the thumbnail.
        assertEquals(ParsedFeed("R & S", "https://ex.org/", listOf(
            ParsedItem("g1", "https://ex.org/1", "First", "ann@ex.org", june10, "Short", "<p>Full text</p>", "https://ex.org/t.png"),
        )), rss)

        val rdf = FeedParser.parse(
            """<?xml version="1.0"?><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
            xmlns="http://purl.org/rss/1.0/" xmlns:dc="http://purl.org/dc/elements/1.1/">
            <channel rdf:about="https://ex.org/"><title>RDF site</title><link>https://ex.org/</link></channel>
            <item rdf:about="https://ex.org/r1"><title>One</title><link>https://ex.org/r1</link>
            <description>About one</description><dc:date>2025-06-10T04:00:00Z</dc:date><dc:creator>Bo</dc:creator></item>
            </rdf:RDF>""", "https://ex.org/rdf",
        )
        // The RDF item has no guid, so the first field is null. dc:creator supplies the author and
        // dc:date supplies the time, and there is no content or thumbnail.
        assertEquals(ParsedFeed("RDF site", "https://ex.org/", listOf(
            ParsedItem(null, "https://ex.org/r1", "One", "Bo", june10, "About one", null, null),
        )), rdf)

        val atom = FeedParser.parse(
            """<?xml version="1.0" encoding="utf-8"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Atom site</title>
            <link rel="self" href="https://ex.org/atom"/><link href="https://ex.org/"/>
            <entry><title>A1</title><id>urn:a1</id><link rel="alternate" href="https://ex.org/a1"/>
            <updated>2025-06-11T04:00:00Z</updated><published>2025-06-10T04:00:00Z</published>
            <author><name>Cy</name></author><summary>Sum</summary><content type="html">&lt;p&gt;Body&lt;/p&gt;</content></entry></feed>""",
            "https://ex.org/atom",
        )
        // The rel="self" link is passed over, and the site link comes from the link with no rel.
        // The entry's updated stamp is a day after published, yet june10 is expected, so published
        // wins. The html content arrives entity-escaped and is unescaped once.
        assertEquals(ParsedFeed("Atom site", "https://ex.org/", listOf(
            ParsedItem("urn:a1", "https://ex.org/a1", "A1", "Cy", june10, "Sum", "<p>Body</p>", null),
        )), atom)

        val json = FeedParser.parse(
            """{"version":"https://jsonfeed.org/version/1.1","title":"JSON site","home_page_url":"https://ex.org/",
            "items":[{"id":"j1","url":"https://ex.org/j1","title":"J1","authors":[{"name":"Di"}],
            "date_published":"2025-06-10T04:00:00Z","content_text":"Plain","image":"https://ex.org/j.png"}]}""",
            "https://ex.org/feed.json",
        )
        // The first name in authors becomes the author. content_text lands in the content slot and
        // leaves the summary null, and image becomes the thumbnail.
        assertEquals(ParsedFeed("JSON site", "https://ex.org/", listOf(
            ParsedItem("j1", "https://ex.org/j1", "J1", "Di", june10, null, "Plain", "https://ex.org/j.png"),
        )), json)
    }
}
