/*
 * Drives the started MainActivity with synthetic touches and clicks, then checks the views and the
 * engine calls, which are the trace lines appended between EngineTrace.mark and EngineTrace.since.
 * Each test first resets MainActivity.currentPage. It is set through the class rather than an
 * instance, so it would otherwise carry an earlier test's page into the new activity. Touch points
 * come from designPoint and touchColumn in TestSupport, so they follow the slider's scaled layout
 * rather than fixed pixels.
 */
package id.soltarex.diamondra_controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import id.soltarex.solfeo.MidiSliderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Start, keyboard, drawbars and switches through MainActivity as Robolectric starts it; the engine's effect is read from the trace. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * These getters look the view up again on every use, so they follow whatever activity the
     * field holds at the time.
     */
    private val slider get() = activity.findViewById<MidiSliderView>(R.id.slider)!!
    private val values get() = activity.findViewById<TextView>(R.id.values_text)!!.text.toString()

    @Before
    fun start() {
        MainActivity.currentPage = 0
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startShowsControlsAndRunsTheEngine() {
        // The mark is taken before a second activity is built, so the lines from the one started
        // in start are not counted. Creating the activity must give exactly the create call with
        // its arguments, then start.
        val mark = EngineTrace.mark()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf("create 48000 256 0", "start"), EngineTrace.since(mark))
        val started = controller.get()
        assertTrue(started.findViewById<MidiSliderView>(R.id.slider)!!.isShown)
        assertTrue(started.findViewById<PianoKeyboardView>(R.id.keyboard)!!.height > 0)
        assertEquals("UPPER", started.findViewById<Button>(R.id.page_button)!!.text.toString())

        val paused = EngineTrace.mark()
        controller.pause()
        // Pausing silences held notes first and only then stops the engine.
        assertEquals(listOf("allNotesOff", "stop"), EngineTrace.since(paused))
        controller.resume()
        controller.pause().stop().destroy()
        // Only the last line is checked, because resume and the second pause add their own lines
        // after the first pause.
        assertEquals("destroy", EngineTrace.since(paused).last())
    }

    @Test
    fun keyboardPlaysNotesOnTheCurrentPageChannel() {
        val keyboard = activity.findViewById<PianoKeyboardView>(R.id.keyboard)!!
        // The width is split into 14 equal columns. Positions 0.5 and 1.5 of a column are the
        // centres of the first two, which the trace shows as notes 48 and 50.
        val keyW = keyboard.width / 14f
        val mark = EngineTrace.mark()
        keyboard.touch(MotionEvent.ACTION_DOWN, keyW * 0.5f, keyboard.height - 1f)
        keyboard.touch(MotionEvent.ACTION_MOVE, keyW * 1.5f, keyboard.height - 1f)
        // The page changes while note 50 is held, yet its noteOff still goes out on channel 0, the
        // channel the note started on. Sliding from one column to the next ends the first note
        // before it starts the second.
        activity.findViewById<Button>(R.id.page_button)!!.performClick()
        keyboard.touch(MotionEvent.ACTION_UP, keyW * 1.5f, keyboard.height - 1f)
        assertEquals(listOf("noteOn 0 48 126", "noteOff 0 48", "noteOn 0 50 126", "noteOff 0 50"),
            EngineTrace.since(mark))
    }

    @Test
    fun drawbarsAndKnobsSendCcAndEachPageKeepsItsValues() {
        val mark = EngineTrace.mark()
        // A fraction of 1.1 lands below the usable height: 0.15 + 0.75 * 1.1 = 0.975 of the design
        // height. The drawbar shows its top value, 8.
        slider.touchColumn(0, 1.1f)
        slider.touchColumn(0, 1f, MotionEvent.ACTION_UP)
        assertEquals("8 0 0 0 0 0 0 0 0", values)

        val page = activity.findViewById<Button>(R.id.page_button)!!
        page.performClick()
        assertEquals("LOWER", page.text.toString())
        assertEquals("0 0 0 0 0 0 0 0 0", values)
        slider.touchColumn(1, 4.5f / 8f)
        slider.touchColumn(1, 0f, MotionEvent.ACTION_UP)

        page.performClick()
        assertEquals("PEDAL", page.text.toString())
        slider.touchColumn(5, 0.5f)
        slider.touchColumn(5, 0f, MotionEvent.ACTION_UP)
        assertEquals("0 0 0 0 0 72 0 0 0", values)
        // The pedal page draws its effect knobs (pota_rot, red) in the columns right of the three drawbars
        val shot = Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)
        slider.draw(Canvas(shot))
        val (x, y) = slider.designPoint(5.5f / 9f, 0.525f)
        assertEquals(0xFFA02828.toInt(), shot.getPixel(x.toInt(), y.toInt() - 10))
        // There is one control change per page, in the order touched. The channel is the page (0
        // upper, 1 lower, 2 pedal) and the controller is 70 plus the column index.
        assertEquals(listOf("controlChange 0 70 0", "controlChange 1 71 63", "controlChange 2 75 55"),
            EngineTrace.since(mark))

        page.performClick()
        // A third click wraps from PEDAL back to UPPER, whose 8 survived the edits made on the
        // other pages.
        assertEquals("8 0 0 0 0 0 0 0 0", values)
    }

    @Test
    fun switchesToggleTheirProgramChanges() {
        val switches = activity.findViewById<Button>(R.id.switches_button)!!
        switches.performClick()
        assertTrue(slider.isButtonMode)
        // Switch mode shows eight values instead of nine.
        assertEquals("0 0 0 0 0 0 0 0", values)
        val mark = EngineTrace.mark()
        val (x, y) = slider.designPoint(2.5f / 8f, 0.5f)
        // Two taps on the centre of the third of eight columns send two different program changes,
        // 32 then 31, so each tap flips that switch.
        slider.touch(MotionEvent.ACTION_DOWN, x, y)
        slider.touch(MotionEvent.ACTION_DOWN, x, y)
        assertEquals(listOf("programChange 0 32", "programChange 0 31"), EngineTrace.since(mark))
        switches.performClick()
        // A second click leaves switch mode and restores the button's label.
        assertEquals("SWITCHES", switches.text.toString())
    }
}
