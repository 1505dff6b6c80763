/*
 * Feed record whose siteUrl and categoryId may be null; equality compares all fields.
 */
package io.priratia.feedstand.net

data class MfFeed(
    val id: Long,
    val feedUrl: String,
    val siteUrl: String?,
    val title: String,
    val categoryId: Long?,
)
