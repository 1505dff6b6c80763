/*
 * Renders a Create button that makes a new group from the typed name and assigns the feed to it.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CreateButtonContent(
    newName: MutableState<String>,
    scope: CoroutineScope,
    repository: FeedRepository,
    feed: FeedEntity,
    assigning: MutableState<FeedEntity?>,
) {
    // Whitespace-only names disable the button, so the trimmed name sent on click is never empty.
    val canCreate = newName.value.isNotBlank()
    // Clicking clears assigning immediately, without waiting for the launched create-and-assign
    // coroutine to finish.
    TextButton(
        onClick = {
            val name = newName.value.trim()
            scope.launch { createGroupAndAssign(repository, name, feed) }
            assigning.value = null
        },
        enabled = canCreate,
        content = { Text("Create") },
    )
}
