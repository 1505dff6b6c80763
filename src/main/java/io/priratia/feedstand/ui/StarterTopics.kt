package io.priratia.feedstand.ui

import io.priratia.feedstand.net.FeedCandidate

/** The suggestions the Add feed screen offers, by topic. */
internal val starterTopicList = listOf(
    StarterTopic(
        "News",
        listOf(
            Starter(FeedCandidate("https://feeds.bbci.co.uk/news/rss.xml", "BBC News", "RSS", "https://www.bbc.co.uk/news"), "Many a day"),
            Starter(FeedCandidate("https://feeds.npr.org/1001/rss.xml", "NPR News", "RSS", "https://www.npr.org"), "Many a day"),
        ),
    ),
    StarterTopic(
        "Technology",
        listOf(
            Starter(FeedCandidate("https://feeds.arstechnica.com/arstechnica/index", "Ars Technica", "RSS", "https://arstechnica.com"), "Several a day"),
            Starter(FeedCandidate("https://news.ycombinator.com/rss", "Hacker News", "RSS", "https://news.ycombinator.com"), "Many a day"),
        ),
    ),
    StarterTopic(
        "Science",
        listOf(
            Starter(FeedCandidate("https://www.quantamagazine.org/feed/", "Quanta Magazine", "RSS", "https://www.quantamagazine.org"), "A few a week"),
            Starter(FeedCandidate("https://www.nature.com/nature.rss", "Nature", "RSS", "https://www.nature.com/nature"), "Weekly"),
        ),
    ),
)
