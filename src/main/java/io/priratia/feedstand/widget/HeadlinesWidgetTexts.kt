/*
 * Holds fixed text pieces for the headlines widget: fillers for empty unread and empty starred
 * lists, plus the starred header title. Each is a composable lambda with a Column or Row receiver,
 * so it runs only inside that Glance layout.
 */
package io.priratia.feedstand.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.compose.ui.unit.sp

internal val emptyUnreadMessage: @Composable
ColumnScope.() -> Unit = {
        Text(
            text = "Nothing unread. Enjoy the quiet.",
            style = TextStyle(color = WidgetMuted, fontSize = 13.sp),
        )
    }

internal val emptyStarredMessage: @Composable
ColumnScope.() -> Unit = {
        Text(
            text = "Star articles to keep them here.",
            style = TextStyle(color = WidgetMuted, fontSize = 13.sp),
        )
    }

/**
 * The two leading spaces in the second text separate it from the title, since nothing else spaces
 * the two.
 */
internal val starredHeaderTitle: @Composable
RowScope.() -> Unit = {
            Text(text = "feedstand.", style = TextStyle(
                color = WidgetAzure, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            ))
            Text(text = "  starred", style = TextStyle(color = WidgetMuted, fontSize = 12.sp))
        }
