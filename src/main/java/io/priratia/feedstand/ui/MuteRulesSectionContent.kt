/*
 * Binds a database and a feed list at construction, then forwards both to MuteRulesSection
 * whenever the instance is invoked.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.Composable
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity

internal class MuteRulesSectionContent(
    private val db: AppDatabase,
    private val feeds: List<FeedEntity>,
) {
    @Composable
    operator fun invoke() = MuteRulesSection(db = db, feeds = feeds)
}
