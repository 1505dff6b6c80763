package io.priratia.feedstand.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

/** Enable exactly [icon]'s launcher alias and disable the rest, with no app restart. */
fun applyAppIcon(context: Context, icon: AppIcon) {
    val pm = context.packageManager
    // Every alias is written on each call, so exactly one stays enabled even if an earlier switch
    // left several on.
    AppIcon.entries.forEach { option ->
        pm.setComponentEnabledSetting(
            ComponentName(context, option.alias),
            if (option == icon) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}

/**
 * A preview of [icon] as an [ImageBitmap], drawn with the icon inset so only its central part
 * shows. The drawable is rasterized via [Canvas].
 */
@Composable
fun rememberAppIconPreview(icon: AppIcon): ImageBitmap {
    val context = LocalContext.current
    return remember(icon) {
        val px = 216
        // An inset of 54 on a 216 canvas gives bounds from -54 to 270, a span of 324, which is
        // 150% of the canvas, so only the middle shows.
        val inset = (px * 0.25f).toInt() // draw 150% over the canvas; the rest is clipped
        val drawable = context.getDrawable(icon.mipmapRes)
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        // A missing drawable yields a blank transparent bitmap instead of failing.
        if (drawable != null) {
            val canvas = Canvas(bitmap)
            drawable.setBounds(-inset, -inset, px + inset, px + inset)
            drawable.draw(canvas)
        }
        bitmap.asImageBitmap()
    }
}
