/*
 * Two modal bottom sheets edit the list display and reading display preferences held in Settings.
 * Each sheet reads the current style object once as `s`, and every control writes back
 * `s.copy(...)` with one field changed through the matching Settings update method. Sliders round
 * and clamp their values before storing them. Private helpers draw the title, section labels, rows
 * of option chips, switch rows and a reset button. The reset button is enabled only while the
 * style differs from a default-constructed one.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.ContentWidth
import io.priratia.feedstand.DateStyle
import io.priratia.feedstand.ListDensity
import io.priratia.feedstand.ListStyle
import io.priratia.feedstand.ReaderFont
import io.priratia.feedstand.ReaderStyle
import io.priratia.feedstand.ReaderTheme
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TitleFont
import kotlin.math.roundToInt

// Preference sheets: list display and reading display.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListStyleSheet(settings: Settings, onDismiss: () -> Unit) {
    // Every callback below copies from this snapshot, so a change keeps all other fields exactly
    // as they were when the sheet was composed.
    val s = settings.listStyle
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
            SheetTitle("List display")
            SectionLabel("Density")
            ChipRow(listOf(
                ListDensity.COMPACT to "Compact",
                ListDensity.COMFORTABLE to "Comfortable",
                ListDensity.CARDS to "Cards",
            ), s.density) { settings.updateListStyle(s.copy(density = it)) }
            SectionLabel("Article titles")
            ChipRow(listOf(
                TitleFont.SERIF to "Serif",
                TitleFont.SANS to "Sans",
            ), s.titleFont) { settings.updateListStyle(s.copy(titleFont = it)) }
            SectionLabel("Dates")
            ChipRow(listOf(
                DateStyle.RELATIVE to "Relative",
                DateStyle.ABSOLUTE to "Absolute",
            ), s.dateStyle) { settings.updateListStyle(s.copy(dateStyle = it)) }
            SwitchRow("Thumbnails", s.thumbnails) { settings.updateListStyle(s.copy(thumbnails = it)) }
            SectionLabel("Summary lines: ${s.summaryLines}")
            // With steps = 3 over 0..4 the slider has five stops, 0 through 4. For example, a drag
            // value of 2.6 rounds to 3, and coerceIn keeps the stored count inside 0..4.
            Slider(
                value = s.summaryLines.toFloat(),
                onValueChange = { settings.updateListStyle(s.copy(summaryLines = it.roundToInt().coerceIn(0, 4))) },
                valueRange = 0f..4f,
                steps = 3,
            )
            // Auto mark-read is a separate Settings value rather than a ListStyle field, so the
            // reset button below leaves it unchanged.
            SwitchRow("Mark as read on scroll", settings.autoMarkRead) { settings.updateAutoMarkRead(it) }
            // Equality with ListStyle() decides whether anything has been changed; pressing it
            // stores a fresh default style.
            ResetRow(enabled = s != ListStyle()) { settings.updateListStyle(ListStyle()) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderStyleSheet(settings: Settings, onDismiss: () -> Unit) {
    val s = settings.readerStyle
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 32.dp)) {
            SheetTitle("Reading display")
            SectionLabel("Typeface")
            ChipRow(listOf(ReaderFont.SERIF to "Serif", ReaderFont.SANS to "Sans"), s.font) {
                settings.updateReaderStyle(s.copy(font = it))
            }
            // Shows the scale as a whole percentage; for example, 1.15 becomes 115%.
            SectionLabel("Text size: ${(s.fontScale * 100).roundToInt()}%")
            // This slider has no steps, so the raw value is snapped to the nearest 0.05 and
            // clamped to 0.8..1.5. For example, 1.137 becomes 1.15.
            Slider(
                value = s.fontScale,
                onValueChange = { settings.updateReaderStyle(s.copy(fontScale = snap(it, 0.05f).coerceIn(0.8f, 1.5f))) },
                valueRange = 0.8f..1.5f,
            )
            // String.format uses the default locale, so the decimal separator follows the device
            // language; 1.45 shows as "1.45" in English.
            SectionLabel("Line height: ${"%.2f".format(s.lineHeightMult)}")
            // Same snapping as text size, clamped to 1.2..1.9; for example, 1.62 becomes 1.6.
            Slider(
                value = s.lineHeightMult,
                onValueChange = { settings.updateReaderStyle(s.copy(lineHeightMult = snap(it, 0.05f).coerceIn(1.2f, 1.9f))) },
                valueRange = 1.2f..1.9f,
            )
            SectionLabel("Content width")
            ChipRow(listOf(
                ContentWidth.NARROW to "Narrow",
                ContentWidth.MEDIUM to "Medium",
                ContentWidth.WIDE to "Wide",
            ), s.contentWidth) { settings.updateReaderStyle(s.copy(contentWidth = it)) }
            SectionLabel("Theme")
            ChipRow(listOf(
                ReaderTheme.SYSTEM to "System",
                ReaderTheme.LIGHT to "Light",
                ReaderTheme.SEPIA to "Sepia",
                ReaderTheme.DARK to "Dark",
            ), s.theme) { settings.updateReaderStyle(s.copy(theme = it)) }
            SwitchRow("Justify text", s.justify) { settings.updateReaderStyle(s.copy(justify = it)) }
            // Enabled only when the reader style differs from ReaderStyle(); pressing it replaces
            // every reader field at once.
            ResetRow(enabled = s != ReaderStyle()) { settings.updateReaderStyle(ReaderStyle()) }
        }
    }
}

/** Tiny escape hatch back to the shipped defaults; disabled until something's changed. */
@Composable
private fun ColumnScope.ResetRow(enabled: Boolean, onClick: () -> Unit) {
    // The ColumnScope receiver is what allows align to centre the button; when disabled, the
    // label's alpha is halved.
    TextButton(onClick = onClick, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp), enabled = enabled) {
        Text(
            "Reset to defaults",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.5f),
        )
    }
}

/**
 * Divides by the step, rounds to the nearest whole count, then multiplies back. For example, 0.83
 * with step 0.05 gives 16.6, which rounds to 17 and returns about 0.85. Float error can leave a
 * tiny remainder, and callers clamp afterwards.
 */
private fun snap(value: Float, step: Float): Float = (value / step).roundToInt() * step

@Composable
private fun SheetTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label's weight of 1f takes the remaining width, which pushes the switch to the end of
    // the row.
    Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
    // Adds a small gap below the row, on top of the 16dp top padding.
    Spacer(Modifier.height(4.dp))
}
