/*
 * Works both as a JUnit test and as a plain program: main copies its first argument into the
 * property, runs this class through JUnitCore and turns the outcome into the exit code. The test
 * picks the start intent and lets AppDriver follow the chain of started activities. It then walks
 * every visible window, printing its texts and painting it at its screen position into one bitmap
 * the size of the last activity's decor view.
 */
package com.example.sadas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: boots the app under Robolectric against the backend stand-in, launches the launcher activity
 * (or SadaEntryActivity with the deep link `params` given as -Dsada.launch.params or the first argument), follows every activity
 * it starts, then prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SadaLauncher {
    @Test
    fun run() {
        // Touching the lazy server starts it and sets sada.api.host before any activity is
        // launched.
        AppDriver.server
        val app = RuntimeEnvironment.getApplication()
        // Encoding the value keeps characters such as & or = inside the single params query value.
        val intent = System.getProperty("sada.launch.params")?.let { Intent(Intent.ACTION_VIEW, Uri.parse("sada://entry?params=" + Uri.encode(it))).setClassName(app, "com.example.sadas.ui.entry.SadaEntryActivity") }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = AppDriver.launch(intent)
        println("== ${activity.javaClass.simpleName}")
        val windows = AppDriver.windows()
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, which an unlaid-out view would give, so
        // each side is at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { w ->
            println(AppDriver.texts(w).joinToString(" | ", "-- ${if (w === root) "screen" else "window"}: "))
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            // Shifting by the window's screen offset places dialogs over the activity where they
            // appear; save and restore undo the shift before the next window.
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
        }
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote target/screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("sada.launch.params", it) }
            val result = JUnitCore.runClasses(SadaLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exits with 0 only when every test passed, otherwise 1.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
