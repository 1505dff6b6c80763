/*
 * Feed record built by FeverApi.feeds; an empty title falls back to the feed URL.
 */
package io.priratia.feedstand.net

data class FvFeed(val id: Long, val title: String, val feedUrl: String, val siteUrl: String?)
