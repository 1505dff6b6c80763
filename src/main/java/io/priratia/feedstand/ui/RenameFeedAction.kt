/*
 * Click handler that stores its feed in the shared renaming state, replacing any feed held there
 * before.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedEntity

internal class RenameFeedAction(
    private val feed: FeedEntity,
    private val renaming: MutableState<FeedEntity?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = feed
    }
}
