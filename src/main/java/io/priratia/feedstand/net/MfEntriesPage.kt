package io.priratia.feedstand.net

/** One page of entries plus the total count. */
data class MfEntriesPage(val total: Int, val entries: List<MfEntry>)
