package io.priratia.feedstand.ui

/** Starter feeds grouped under a topic name. */
internal data class StarterTopic(val name: String, val starters: List<Starter>)
