package io.priratia.feedstand

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: does the host's part as Android does and no more. It starts the
 * process's content providers (androidx.startup initialises WorkManager), resolves the launcher
 * entry, launches MainActivity with the launcher intent through its full lifecycle, lets it settle,
 * prints what the screen shows (the Compose semantics tree) and saves a picture of it.
 * Run: mvn -B test -Dtest=StartApp   (picture: target/start-screen.png)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")?.close()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        val target = entry.targetActivity ?: entry.name
        ActivityScenario.launch<MainActivity>(launcher.setClassName(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            compose.waitForIdle()
            println("Launcher entry ${entry.name} -> $target")
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved ${file.absolutePath}")
            }
        }
    }
}
