package io.priratia.feedstand.data

/** Projection of an article's id and hash columns; contentHash may be null. */
data class HashRow(val id: Long, val guidHash: String, val contentHash: String?)
