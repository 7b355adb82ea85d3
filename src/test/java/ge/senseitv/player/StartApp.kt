/*
 * Builds MainActivity through its full start and lets queued main-thread work finish. It then
 * draws the window's decor view into an ARGB bitmap of the same size, saves it as a lossless PNG
 * and takes the activity down. The phone and TV runs differ only in their qualifiers and, for the
 * TV, the UI mode that is set first.
 */
package ge.senseitv.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host, as a phone and as a TV, and writes what each first
 * screen shows to target/start-phone.png and target/start-tv.png. Run it with the README's start
 * command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() = start("phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv() {
        // This must run before start, so that the activity is created while UiModeManager already
        // reports a TV.
        asTelevision()
        start("tv")
    }

    private fun start(name: String) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start-$name: ${view.width}x${view.height} -> target/start-$name.png")
        controller.pause().stop().destroy()
    }
}
