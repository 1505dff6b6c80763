/*
 * Captures settings, repository and database once, then passes all three, by parameter name, to
 * BackupSection each time the instance is invoked from composable code.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.Composable
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository

internal class BackupSectionContent(
    private val settings: Settings,
    private val repository: FeedRepository,
    private val db: AppDatabase,
) {
    @Composable
    operator fun invoke() = BackupSection(settings = settings, repository = repository, db = db)
}
