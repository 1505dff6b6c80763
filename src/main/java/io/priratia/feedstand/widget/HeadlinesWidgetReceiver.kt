/*
 * Registers HeadlinesWidget with Android's app-widget system so Glance renders it.
 */
package io.priratia.feedstand.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class HeadlinesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HeadlinesWidget()
}
