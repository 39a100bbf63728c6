/*
 * Exercises MainActivity's knobs, sound settings dialog, level meters and registration presets.
 * Each test reads the engine trace between marks and the views the action updates. The main looper
 * is advanced on Robolectric's virtual clock through idle, so timed behaviour runs without real
 * waiting: the long press, the meter ticks and the check that restarts a dead stream.
 */
package id.soltarex.diamondra_controller

import android.app.Dialog
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Knobs (engine side), sound settings, meters and registration presets through the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SoundAndPresetTest {
    private lateinit var activity: MainActivity
    /**
     * Advances the main looper's clock by ms and runs every task due by then; with 0 it runs only
     * tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun start() {
        MainActivity.currentPage = 0
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun knobsSendExpressionAndLeslieSpeedWithTheShownLabel() {
        val expression = activity.findViewById<RotaryKnobView>(R.id.expression_knob)!!
        val leslie = activity.findViewById<RotaryKnobView>(R.id.leslie_knob)!!
        val mark = EngineTrace.mark()
        // Dragging from the top of the expression knob down to half its height sends controller 11
        // with 64.
        expression.touch(MotionEvent.ACTION_DOWN, 10f, 0f)
        expression.touch(MotionEvent.ACTION_MOVE, 10f, expression.height / 2f)
        // A slow drag adds up its moves: three 0.45-step moves up make one step, two back down none
        val step = expression.height / 127f
        expression.touch(MotionEvent.ACTION_DOWN, 10f, expression.height / 2f)
        // The offsets are measured from the new down point at half height. Only the move to 1.35
        // steps passes one whole step, so it sends 65.
        for (k in listOf(1, 2, 3, 2, 1)) expression.touch(MotionEvent.ACTION_MOVE, 10f, expression.height / 2f - k * 0.45f * step)
        leslie.touch(MotionEvent.ACTION_DOWN, 10f, leslie.height.toFloat())
        leslie.touch(MotionEvent.ACTION_MOVE, 10f, leslie.height / 2f)
        // onValueChanged is called directly to probe the boundaries. After the drag to half height
        // (52), 31 gives 51, 32 and 95 give 52, and 96 gives 53. So the range splits at 32 and 96,
        // and a program change goes out for every value, even one that repeats the last.
        for (v in listOf(31, 32, 95, 96)) leslie.onValueChanged!!(v)
        assertEquals(listOf("controlChange 0 11 64", "controlChange 0 11 65", "programChange 0 52", "programChange 0 51",
            "programChange 0 52", "programChange 0 52", "programChange 0 53"), EngineTrace.since(mark))
    }

    @Test
    fun longPressOpensSoundSettingsThatDriveEverySetter() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // One speaker output device is registered. The settings button whose text contains a
        // parenthesis then sends an audioDevice line for it.
        shadowOf(audio).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val knob = activity.findViewById<RotaryKnobView>(R.id.leslie_knob)!!
        knob.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Holding the press for a virtual second opens the sound settings as a dialog.
        idle(1000)
        val views = ShadowDialog.getLatestDialog().window!!.decorView.descendants()
        val mark = EngineTrace.mark()
        // Setting every seek bar to its maximum gives the first ten trace lines in the dialog's
        // view order: 100 and 500 for the rotor speeds, 12 dB for each EQ band, 1 for gain and key
        // click, and 3 for the cabinet.
        views.filterIsInstance<SeekBar>().forEach { it.progress = it.max }
        // The dialog's only checkbox turns the amp off, which is the eleventh line.
        views.filterIsInstance<CheckBox>().single().performClick()
        views.filterIsInstance<Button>().first { it.text.contains("(") }.performClick()
        assertEquals(listOf("hornRpmSlow 100", "hornRpmFast 500", "drumRpmSlow 100", "drumRpmFast 500",
            "eqLow 12", "eqMid 12", "eqHigh 12", "ampGain 1", "ampCabinet 3", "keyclickLevel 1",
            "ampEnabled 0"), EngineTrace.since(mark).take(11))
        assertTrue(EngineTrace.since(mark).drop(11).first().startsWith("audioDevice "))
        // The label beside a seek bar shows its new value.
        assertTrue(views.filterIsInstance<TextView>().any { it.text == "EQ low (dB): 12" })
    }

    @Test
    fun metersFollowAHeldNoteAndADeadStreamIsRestarted() {
        val left = activity.findViewById<ProgressBar>(R.id.meter_left)!!
        val right = activity.findViewById<ProgressBar>(R.id.meter_right)!!
        val keyboard = activity.findViewById<PianoKeyboardView>(R.id.keyboard)!!
        keyboard.touch(MotionEvent.ACTION_DOWN, 5f, keyboard.height - 1f)
        // 150 ms of virtual time lets the meter ticks pick up the held note's level on both sides;
        // after release both sides read 0.
        idle(150)
        assertNotEquals(0, left.progress)
        assertNotEquals(0, right.progress)
        keyboard.touch(MotionEvent.ACTION_UP, 5f, keyboard.height - 1f)
        idle(150)
        assertEquals(0, left.progress + right.progress)

        // A stream that died is restarted by the next tick.
        ReflectionHelpers.getField<DiamondraEngine>(activity, "engine").stop()
        val mark = EngineTrace.mark()
        idle(100)
        assertEquals(listOf("restart"), EngineTrace.since(mark))
    }

    @Test
    fun presetFillsUpperAndLowerPagesAndTheEngine() {
        val mark = EngineTrace.mark()
        // Spinner position 3 holds the preset that RegistrationPresetsTest reads as
        // REGISTRATION_PRESETS[2].
        activity.findViewById<Spinner>(R.id.preset_spinner)!!.setSelection(3)
        idle()
        val sent = EngineTrace.since(mark)
        // Upper drawbars go first on channel 0, then lower drawbars on channel 1, each on
        // controller 70 plus its index. So sent[2] is upper drawbar 2 (value 8) and sent[12] is
        // lower drawbar 3 (value 5); 18 distinct lines cover nine per manual.
        assertEquals("controlChange 0 72 0", sent[2])
        assertEquals("controlChange 1 73 47", sent[12])
        assertEquals(18, sent.toSet().size)
        val values = activity.findViewById<TextView>(R.id.values_text)!!
        assertEquals("0 0 8 0 0 0 0 0 0", values.text.toString())
        activity.findViewById<Button>(R.id.page_button)!!.performClick()
        assertEquals("0 0 5 5 4 4 0 0 0", values.text.toString())
    }
}
