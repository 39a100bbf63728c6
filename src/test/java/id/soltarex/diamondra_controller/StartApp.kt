/*
 * Starts MainActivity, draws its whole window into a bitmap and writes it out as a PNG, so the
 * started screen can be looked at without a device. The relative path is resolved against the test
 * run's working directory, and FileOutputStream fails if its target folder does not exist.
 */
package id.soltarex.diamondra_controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileOutputStream

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): Robolectric, as the host, launches
 * MainActivity the way the launcher does and saves the started screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71b04d86")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
