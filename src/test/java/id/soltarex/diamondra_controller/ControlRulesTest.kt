/*
 * Checks under Robolectric the value rules that the controls rely on: what DiamondraEngine passes
 * on, as recorded by EngineTrace; how MidiSliderView turns touches into drawbar and knob CCs; and
 * how PianoKeyboardView turns touches into notes and velocities. Each test collects callbacks into
 * a list and compares it with the exact expected sequence, so an extra, missing or reordered event
 * fails. currentPage is reset to 0 before each test because the pedal-page test sets it to 2, and
 * that alone changes how the slider treats its columns.
 */
package id.soltarex.diamondra_controller

import android.view.MotionEvent
import id.soltarex.solfeo.MidiSliderView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the keyboard, drawbars, knobs and switches rest on. */
@RunWith(RobolectricTestRunner::class)
class ControlRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun page0() { MainActivity.currentPage = 0 }

    @Test
    fun engineTurnsToggleCcsIntoProgramChangesAndMasksTheRest() {
        val engine = DiamondraEngine()
        // since returns only the events after the mark. Before create, sendCC leaves no trace at
        // all.
        var mark = EngineTrace.mark()
        engine.sendCC(0, 70, 10)
        assertEquals(emptyList<String>(), EngineTrace.since(mark))

        engine.create(context)
        mark = EngineTrace.mark()
        // The expected trace below has one entry per call, in order. These switch CCs come out as
        // program changes on channel 0, whatever channel they were sent on.
        engine.sendCC(5, 30, 127)
        engine.sendCC(5, 30, 128)
        engine.sendCC(1, 33, 1)
        engine.sendCC(0, 36, 0)
        engine.sendCC(0, 37, 0)
        // Channel 17 and value 200 are expected as 1 and 72, which are 17 and 0x0F, and 200 and
        // 0x7F; CCs 11 and 7 pass through unchanged.
        engine.sendCC(17, 78, 200)
        engine.sendCC(3, 11, 64)
        engine.sendCC(3, 7, 100)
        // Leslie speeds -1, 1 and 7 are expected as programs 51, 52 and 53, so out-of-range speeds
        // land on the ends.
        engine.setLeslieSpeed(-1)
        engine.setLeslieSpeed(1)
        engine.setLeslieSpeed(7)
        // Note 200 is expected as 72 and velocity 255 as 127, the same 7-bit masking.
        engine.noteOn(17, 200, 255)
        assertEquals(listOf(
            "programChange 0 49", "programChange 0 50", "programChange 0 34", "programChange 0 51",
            "programChange 0 52", "controlChange 1 78 72", "controlChange 3 11 64", "controlChange 3 7 100",
            "programChange 0 51", "programChange 0 52", "programChange 0 53", "noteOn 1 72 127"
        ), EngineTrace.since(mark))
        engine.destroy()
    }

    /**
     * A 1080 by 2340 slider whose CCs are collected as (cc, value) pairs.
     */
    private fun slider(): Pair<MidiSliderView, MutableList<Pair<Int, Int>>> {
        val view = MidiSliderView(context)
        view.layout(0, 0, 1080, 2340)
        val sent = mutableListOf<Pair<Int, Int>>()
        view.onControlChange = { cc, value -> sent += cc to value }
        return view to sent
    }

    @Test
    fun drawbarValuesStepInEighthsAndSendInvertedCcOnce() {
        val (view, sent) = slider()
        // Column 3 is CC 73. At 4.5/8 of the travel it reads drawbar 4, sent as 127 - 4*127/8 =
        // 63. At 4.9/8 it is still 4, so nothing is sent. 1.2 is clamped to 8 and sent as 0, and
        // after release a touch at 0 sends 127.
        view.touchColumn(3, 4.5f / 8f)
        view.touchColumn(3, 4.9f / 8f, MotionEvent.ACTION_MOVE)
        view.touchColumn(3, 1.2f, MotionEvent.ACTION_MOVE)
        view.touch(MotionEvent.ACTION_UP, 0f, 0f)
        view.touchColumn(3, 0f)
        assertEquals(listOf(73 to 63, 73 to 0, 73 to 127), sent)
        // Setting 100 clamps to the drawbar maximum of 8; column 9 does not exist and reads 0.
        view.setDrawbarValue(3, 100)
        assertEquals(8, view.getDrawbarValue(3))
        assertEquals(0, view.getDrawbarValue(9))
    }

    @Test
    fun pedalPageKnobsFollowTheGammaCurveAndIgnoreJitter() {
        // On the pedal page, column 4 is a knob with a 0..127 range. Half height is expected as
        // 55, the move to 0.51 counts as jitter and sends nothing, and full travel is expected as
        // 3. Column 1 stays a drawbar, so 1.1 clamps and sends 0.
        MainActivity.currentPage = 2
        val (view, sent) = slider()
        view.touchColumn(4, 0.5f)
        view.touchColumn(4, 0.51f, MotionEvent.ACTION_MOVE)
        view.touchColumn(4, 1f, MotionEvent.ACTION_MOVE)
        view.touchColumn(1, 1.1f)
        assertEquals(listOf(74 to 55, 74 to 3, 71 to 0), sent)
        // The knob keeps 127, where a drawbar column clamps the same value to 8.
        view.setDrawbarValue(4, 127)
        assertEquals(127, view.getDrawbarValue(4))
        view.setDrawbarValue(1, 127)
        assertEquals(8, view.getDrawbarValue(1))
    }

    @Test
    fun keyboardMapsBlackKeysFirstAndVelocityByHeight() {
        // Keys 1400 by 600; the expected list pairs each touch with its note and velocity.
        val keyboard = PianoKeyboardView(context)
        keyboard.layout(0, 0, 1400, 600)
        val played = mutableListOf<String>()
        keyboard.onNoteOn = { note, velocity -> played += "on $note $velocity" }
        keyboard.onNoteOff = { note -> played += "off $note" }
        // A white key at mid-height gives note 64 at velocity 73, and a cancel releases it as an
        // up would. x=100 at the top falls on a black key, which is checked first, giving 49 at
        // velocity 20. A touch past the right edge at the bottom gives the last key, 71, at 126.
        keyboard.touch(MotionEvent.ACTION_DOWN, 950f, 300f)
        keyboard.touch(MotionEvent.ACTION_CANCEL, 950f, 300f)
        keyboard.touch(MotionEvent.ACTION_DOWN, 100f, 0f)
        keyboard.touch(MotionEvent.ACTION_UP, 100f, 0f)
        keyboard.touch(MotionEvent.ACTION_DOWN, 5000f, 599f)
        // More octaves in the same size: the keys narrow, so the right edge is the fourth octave's B
        keyboard.visibleOctaves = 4
        keyboard.layout(0, 0, 1400, 600)
        keyboard.touch(MotionEvent.ACTION_DOWN, 1390f, 599f)
        assertEquals(listOf("on 64 73", "off 64", "on 49 20", "off 49", "on 71 126", "on 95 126"), played)
    }
}
