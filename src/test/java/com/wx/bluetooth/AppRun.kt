/*
 * Robolectric run that starts the launch activity, then advances the main looper's clock by one
 * second so the delayed hand-off fires. It then builds MainActivity from the intent that was
 * started. Each screen is drawn with native graphics into a bitmap and saved as a PNG. The folder
 * comes from the system property "screens" and defaults to target.
 */
package com.wx.bluetooth

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.wx.bluetooth.oto.activity.MainActivity
import com.wx.bluetooth.oto.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start: Robolectric creates App, then the launcher activity runs; one second later it
 * hands over to MainActivity. Prints each screen that shows and saves it as a PNG in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class AppRun {
    @Test
    fun start() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        show(start)
        // The hand-off is a delayed main-looper task; idleFor runs every task that falls due
        // within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Takes the started intent from the queue, and MainActivity is built with its extras.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("StartActivity finished: " + start.isFinishing)
        show(Robolectric.buildActivity(MainActivity::class.java, next).setup().get())
    }

    private fun show(activity: Activity) {
        // Runs pending layout first, so the decor view has a size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The size follows the 400 by 780 dp qualifier; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screens", "target"), activity.javaClass.simpleName + ".png")
        // Creates the folder on a first run.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + activity.javaClass.simpleName + " -> " + file.canonicalPath)
    }
}
