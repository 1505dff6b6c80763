/*
 * Keeps settings and repository so that invoking the instance from composable code calls
 * IntegrationsSection with both, unchanged.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.Composable
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.FeedRepository

internal class IntegrationsSectionContent(
    private val settings: Settings,
    private val repository: FeedRepository,
) {
    @Composable
    operator fun invoke() = IntegrationsSection(settings = settings, repository = repository)
}
