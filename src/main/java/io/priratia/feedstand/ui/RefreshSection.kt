package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.RefreshInterval
import io.priratia.feedstand.Settings
import kotlin.math.roundToInt

/** Retention choices; 0 keeps every article (prune is skipped). */
private val RETENTION_CHOICES = listOf(100 to "100", 200 to "200", 500 to "500", 1000 to "1000", 0 to "All")

/**
 * Background refresh interval and fetch options. [onIntervalChanged] reschedules the worker; it
 * is also called when Wi-Fi only changes, since the network constraint is fixed at scheduling.
 */
@Composable
fun RefreshSection(settings: Settings, onIntervalChanged: (RefreshInterval) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SettingsLabel("Refresh in the background")
        RefreshInterval.entries.forEach { interval ->
            val selected = settings.refreshInterval == interval
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected, role = Role.RadioButton) {
                        settings.updateRefreshInterval(interval)
                        onIntervalChanged(interval)
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected, onClick = null)
                Spacer(Modifier.width(12.dp))
                Text(interval.label, style = MaterialTheme.typography.bodyLarge)
            }
        }
        SettingsSwitch("Refresh when the app opens", settings.refreshOnOpen) { settings.updateRefreshOnOpen(it) }
        SettingsSwitch("Refresh on Wi-Fi only", settings.refreshWifiOnly) {
            settings.updateRefreshWifiOnly(it)
            onIntervalChanged(settings.refreshInterval)
        }
        SettingsLabel("Feeds fetched at once: ${settings.fetchConcurrency}")
        Slider(
            value = settings.fetchConcurrency.toFloat(),
            onValueChange = { settings.updateFetchConcurrency(it.roundToInt()) },
            valueRange = 1f..20f,
            steps = 18,
        )
        SettingsLabel("Articles kept per feed")
        SettingsChips(RETENTION_CHOICES, settings.articleRetention) { settings.updateArticleRetention(it) }
    }
}
