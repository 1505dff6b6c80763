package io.priratia.feedstand.ui

import io.priratia.feedstand.net.FeedCandidate

/** A suggested starter feed together with its posting cadence label. */
internal data class Starter(val candidate: FeedCandidate, val cadence: String)
