/*
 * Callback for a picked export Uri. It forwards that Uri to onOpmlExportPicked, together with the
 * scope, snackbar, context and the feed and group lists captured at construction, and returns
 * whatever that call returns.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.GroupEntity
import kotlinx.coroutines.CoroutineScope

internal class OpmlExportCallback(
    private val scope: CoroutineScope,
    private val snackbarState: SnackbarHostState,
    private val context: Context,
    private val feeds: List<FeedEntity>,
    private val groups: List<GroupEntity>,
) : (Uri) -> Any? {
    override fun invoke(uri: Uri): Any? = onOpmlExportPicked(scope, snackbarState, context, feeds, groups, uri)
}
