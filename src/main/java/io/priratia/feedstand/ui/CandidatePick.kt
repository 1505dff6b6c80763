package io.priratia.feedstand.ui

import io.priratia.feedstand.net.FeedCandidate

private class CandidatePick(
    private val busyWith: FeedCandidate?,
    private val alreadySubscribed: Boolean,
    private val onPick: (FeedCandidate) -> Unit,
    private val candidate: FeedCandidate,
) : () -> Unit {

    override fun invoke() {
        // Taps are ignored while any candidate is busy or when this one is already subscribed.
        if (busyWith == null && !alreadySubscribed) onPick(candidate)
    }
}
