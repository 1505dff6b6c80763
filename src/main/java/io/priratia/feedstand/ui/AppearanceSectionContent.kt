/*
 * Holds the settings object so that invoking this instance in composable code calls
 * AppearanceSection with it.
 */
package io.priratia.feedstand.ui

import androidx.compose.runtime.Composable
import io.priratia.feedstand.Settings

internal class AppearanceSectionContent(
    private val settings: Settings,
) {
    @Composable
    operator fun invoke() = AppearanceSection(settings = settings)
}
