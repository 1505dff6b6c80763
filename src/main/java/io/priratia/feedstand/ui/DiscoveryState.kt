package io.priratia.feedstand.ui

import io.priratia.feedstand.net.FeedCandidate

/**
 * Discovery state
 */
sealed interface DiscoveryState {
    /** Idle - initial state */
    data object Idle : DiscoveryState

    /** Searching - discovery in progress */
    data object Searching : DiscoveryState

    /** Results - feed candidates returned */
    data class Results(val candidates: List<FeedCandidate>) : DiscoveryState

    /** Error - descriptive error message */
    data class Error(val message: String) : DiscoveryState

    /** Subscribing - subscription to one of the candidates in progress */
    data class Subscribing(val candidates: List<FeedCandidate>, val which: FeedCandidate) :
        DiscoveryState
}
