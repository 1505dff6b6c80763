/*
 * Stores settings and an interval callback, and invoking the instance from composable code calls
 * RefreshSection with both.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.Composable
import io.priratia.feedstand.RefreshInterval
import io.priratia.feedstand.Settings

internal class RefreshSectionContent(
    private val settings: Settings,
    private val onIntervalChanged: (RefreshInterval) -> Unit,
) {
    @Composable
    operator fun invoke() = RefreshSection(settings = settings, onIntervalChanged = onIntervalChanged)
}
