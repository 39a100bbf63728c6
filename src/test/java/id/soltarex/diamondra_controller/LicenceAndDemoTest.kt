/*
 * Drives a fully started MainActivity under Robolectric to check the licence flow and the demo
 * player. Activation state is read through the same stored-preference helpers the activity uses.
 * The demo is checked by advancing the main looper by set times and comparing the EngineTrace
 * entries since a mark. ANDROID_ID and currentPage are fixed before each test, so every run starts
 * from the same device identifier and page.
 */
package id.soltarex.diamondra_controller

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The licence and the demo banner through the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LicenceAndDemoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the activation helpers use; tests write to it directly to stage a
     * stored licence.
     */
    private val prefs get() = app.getSharedPreferences("diamondra_controller_prefs", Context.MODE_PRIVATE)
    /**
     * setup() runs create, start and resume, so onCreate's licence check and onResume's meter loop
     * have already run.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Advances the paused main looper by ms and runs every message due by then, including the
     * postAtTime demo steps.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun device() {
        MainActivity.currentPage = 0
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71b04d86")
    }

    @Test
    fun storedCodeThatDoesNotValidateIsClearedAndDemoBannerShown() {
        // A stored code together with a stored true status. Because the code fails validation,
        // onCreate must clear it and overwrite the status.
        prefs.edit().putString("activation_code", "4A0123456789ABCD").putBoolean("isActivated", true).commit()
        val activity = start()
        assertNull(getStoredActivationCode(activity))
        assertFalse(isActivated(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.demo_banner)!!.visibility)
    }

    @Test
    fun activationDialogRefusesEmptyAndWrongCodesAndRequestsOne() {
        val activity = start()
        activity.findViewById<Button>(R.id.activate_button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.registration_code_edit)!!
        val activate = dialog.findViewById<Button>(R.id.activate_code_button)!!
        // Tries an empty field first, then a wrong code; neither attempt stores anything or hides
        // the banner.
        activate.performClick()
        assertEquals("Please enter the registration code", ShadowToast.getTextOfLatestToast())
        field.setText("4A-0000-0000-0000-00")
        activate.performClick()
        assertEquals("Invalid registration code", ShadowToast.getTextOfLatestToast())
        assertNull(getStoredActivationCode(activity))
        assertFalse(isActivated(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.demo_banner)!!.visibility)

        // The request button must copy the activation code under the label "Activation code" and
        // start a view intent. Its path must be the seller number and its text must end with the
        // code.
        dialog.findViewById<Button>(R.id.request_code_button)!!.performClick()
        val code = generateActivationCode(activity)
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        assertEquals("Activation code", clip.description.label)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("wa.me", intent.data!!.host)
        assertEquals("/${MainActivity.SELLER_NUMBER}", intent.data!!.path)
        assertEquals(true, intent.data!!.getQueryParameter("text")!!.endsWith(code))
    }

    @Test
    fun demoPlaysTheScaleAtTheChosenTempoAndStopsOnPause() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val play = activity.findViewById<Button>(R.id.play_demo_button)!!
        // Runs whatever setup posted before the first mark, keeping it out of the trace.
        idle()
        var mark = EngineTrace.mark()
        play.performClick()
        // At 120 BPM the steps are 500 ms, so after 500 ms note 48 has ended and note 50 has
        // begun, with the off before the on.
        idle(500)
        assertEquals(listOf("noteOn 0 48 100", "noteOff 0 48", "noteOn 0 50 100"), EngineTrace.since(mark))

        // Selects 90 BPM. The selection reaches the listener through the looper, so idle() runs
        // before the multiplier is read.
        activity.findViewById<Spinner>(R.id.tempo_spinner)!!.setSelection(1)
        idle()
        assertEquals(120f / 90f, activity.playbackSpeedMultiplier, 0.001f)
        mark = EngineTrace.mark()
        // Pressing again releases the sounding 50 at once and restarts at 48. With 666 ms steps
        // nothing else happens by 500 ms; 167 ms later, 667 ms in all, 48 ends and 50 starts.
        play.performClick()
        idle(500)
        assertEquals(listOf("noteOff 0 50", "noteOn 0 48 100"), EngineTrace.since(mark))
        idle(167)
        assertEquals(listOf("noteOff 0 50", "noteOn 0 48 100", "noteOff 0 48", "noteOn 0 50 100"), EngineTrace.since(mark))

        mark = EngineTrace.mark()
        // Pause releases the demo note, silences everything and stops the engine. Three seconds of
        // idle add nothing, so no demo step survives the pause.
        controller.pause()
        idle(3000)
        assertEquals(listOf("noteOff 0 50", "allNotesOff", "stop"), EngineTrace.since(mark))
    }
}
