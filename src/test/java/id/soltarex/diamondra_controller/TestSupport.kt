/*
 * Holds helpers shared by the Robolectric tests. EngineTrace reads the engine's call log from the
 * file named by DIAMONDRA_TRACE. The View extensions synthesize touches and turn fractions of
 * MidiSliderView's design area into pixel positions, so a test's touch points keep working at any
 * view size.
 */
package id.soltarex.diamondra_controller

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.min

/** Reads the lines that the native stand-in appended to DIAMONDRA_TRACE since a mark. */
object EngineTrace {
    /**
     * DIAMONDRA_TRACE must be set; File throws NullPointerException for a null path the first time
     * the object is used.
     */
    private val file = File(System.getenv("DIAMONDRA_TRACE"))

    /**
     * A mark is the file's current length in bytes, or 0 if the file is not there yet.
     */
    fun mark(): Long = if (file.exists()) file.length() else 0L

    /** Lines since [mark], without the meter and state polls. */
    fun since(mark: Long): List<String> {
        val bytes = if (file.exists()) file.readBytes() else ByteArray(0)
        // The mark is used as a byte offset. The bytes after it are decoded as UTF-8, split into
        // lines, and cleared of empty lines and the periodic poll lines.
        return String(bytes, mark.toInt(), bytes.size - mark.toInt()).lines()
            .filter { it.isNotEmpty() && !it.startsWith("level") && !it.startsWith("isRunning") && !it.startsWith("needsRestart") }
    }
}

fun View.touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // Down time and event time are the same instant and the meta state is 0. The event is recycled
    // after dispatch.
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

/** A point of MidiSliderView's design area (1080 x 2340 portrait, swapped in landscape), given as fractions of it, in pixels. */
fun View.designPoint(fx: Float, fy: Float): Pair<Float, Float> {
    val (dw, dh) = if (width >= height) 2340f to 1080f else 1080f to 2340f
    val s = min(width / dw, height / dh)
    // The design area is scaled to fit and then centred. For example, a 1080 x 2400 portrait view
    // gives s = min(1, 1.026) = 1 and a vertical margin of (2400 - 2340) / 2 = 30, so (0.5, 0.5)
    // becomes (540, 1200).
    return (width - dw * s) / 2f + fx * dw * s to (height - dh * s) / 2f + fy * dh * s
}

/** Touches drawbar/knob column [index] at [fraction] of the slider's usable height (0 top, 1 bottom). */
fun View.touchColumn(index: Int, fraction: Float, action: Int = MotionEvent.ACTION_DOWN) {
    // The usable height runs from 0.15 to 0.9 of the design height. For example, index 0 at
    // fraction 1 is (0.5 / 9, 0.9), and a fraction above 1 lands below the usable part.
    val (x, y) = designPoint((index + 0.5f) / 9f, 0.15f + 0.75f * fraction)
    touch(action, x, y)
}

/** This view and every view below it. */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())
