/*
 * Click handler that stores its feed in the shared assigning state, replacing whatever feed was
 * held there before.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedEntity

internal class AssignFeedAction(
    private val feed: FeedEntity,
    private val assigning: MutableState<FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        assigning.value = feed
    }
}
