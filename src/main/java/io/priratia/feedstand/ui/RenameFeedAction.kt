package io.priratia.feedstand.ui

/**
 * Click handler that puts this feed into the renaming state. A non-null value in renaming opens
 * the rename UI.
 */
internal class RenameFeedAction(
    private val feed: io.priratia.feedstand.data.FeedEntity,
    private val renaming: androidx.compose.runtime.MutableState<io.priratia.feedstand.data.FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        io.priratia.feedstand.ui.setRenaming(renaming, feed)
    }
}
