package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The back-arrow navigation icon for the top app bar. */
internal class AddFeedScreenBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The "Back" description is what screen readers announce; a null here would make the
            // button unlabeled for accessibility.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
