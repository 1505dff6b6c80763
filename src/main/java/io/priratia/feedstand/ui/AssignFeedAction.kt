package io.priratia.feedstand.ui

/**
 * Click handler that marks this feed as the one being assigned to a group; a non-null value in
 * assigning drives the UI.
 */
internal class AssignFeedAction(
    private val feed: io.priratia.feedstand.data.FeedEntity,
    private val assigning: androidx.compose.runtime.MutableState<io.priratia.feedstand.data.FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        io.priratia.feedstand.ui.setAssigning(assigning, feed)
    }
}
