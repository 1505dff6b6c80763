package io.priratia.feedstand

/** Maximum content width. */
enum class ContentWidth(val maxDp: Int) { NARROW(500), MEDIUM(600), WIDE(720) }
