/*
 * Immutable record of a feed's URL, title, type and optional site URL.
 */
package io.priratia.feedstand.net

data class FeedCandidate(val feedUrl: String, val title: String, val type: String, val siteUrl: String?)
