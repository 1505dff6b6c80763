package io.priratia.feedstand.net

/** A Fever group; feeds are assigned to it through `feeds_groups`. */
data class FvGroup(val id: Long, val title: String)
