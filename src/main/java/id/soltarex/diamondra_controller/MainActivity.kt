package id.soltarex.diamondra_controller

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import id.soltarex.solfeo.MidiSliderView

class MainActivity : Activity() {

    companion object {
        /** 0 = upper, 1 = lower, 2 = pedal (drawbars 0-2 and the six effect knobs). */
        var currentPage = 0

        /** "Request code": copies the activation code, then opens a message to the seller. */
        @JvmStatic
        fun r8LambdaCcgkLXlq4lsQsG3naI8C9eVQgvE(
            activity: MainActivity, text: String, number: Long, label: String, value: String, view: View
        ) {
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            clipboard!!.setPrimaryClip(ClipData.newPlainText(label, value))
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$number?text=" + Uri.encode(text))))
        }
    }

    /** Demo playback: 1 at 120 BPM, larger at slower tempos. */
    var playbackSpeedMultiplier = 1f

    private val pageNames = arrayOf("UPPER", "LOWER", "PEDAL")

    private val engine = DiamondraEngine()
    private lateinit var slider: MidiSliderView
    private lateinit var keyboard: PianoKeyboardView
    private lateinit var pageButton: Button

    // Nilai tersimpan per halaman (9 drawbar/knob) dan status 8 switch
    private val pageValues = Array(3) { IntArray(9) }
    private val buttonStates = BooleanArray(8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        slider = findViewById<MidiSliderView>(R.id.slider)!!
        keyboard = findViewById<PianoKeyboardView>(R.id.keyboard)!!
        pageButton = findViewById<Button>(R.id.page_button)!!
        val valuesText = findViewById<TextView>(R.id.values_text)!!

        engine.create(this)

        keyboard.onNoteOn = { note, velocity ->
            engine.noteOn(currentPage, note, velocity)
            DiamondraVirtualMidiService.instance?.sendMidiOut(0x90 or currentPage, note, velocity)
        }
        keyboard.onNoteOff = { note ->
            engine.noteOff(currentPage, note)
            DiamondraVirtualMidiService.instance?.sendMidiOut(0x80 or currentPage, note, 0)
        }

        slider.onCurrentValuesChanged = { valuesText.text = it }
        slider.onControlChange = { cc, value ->
            engine.sendCC(currentPage, cc, value)
            pageValues[currentPage][cc - 70] = slider.getDrawbarValue(cc - 70)
        }
        slider.onButtonChange = { index, on ->
            buttonStates[index] = on
            engine.sendCC(currentPage, 30 + index, if (on) 127 else 0)
        }
        slider.setButtonStates(buttonStates)

        pageButton.setOnClickListener {
            currentPage = (currentPage + 1) % 3
            showPage()
        }
        val switchesButton = findViewById<Button>(R.id.switches_button)!!
        switchesButton.setOnClickListener {
            slider.isButtonMode = !slider.isButtonMode
            switchesButton.text = if (slider.isButtonMode) "DRAWBARS" else "SWITCHES"
        }
        showPage()
    }

    /** Shows the current page's name and its nine stored values in the slider. */
    private fun showPage() {
        pageButton.text = pageNames[currentPage]
        for (i in 0 until 9) slider.setDrawbarValue(i, pageValues[currentPage][i])
    }

    override fun onResume() {
        super.onResume()
        engine.start()
    }

    override fun onPause() {
        engine.allNotesOff()
        keyboard.clearExternalHighlights()
        keyboard.clearPedalHighlights()
        engine.stop()
        super.onPause()
    }

    override fun onDestroy() {
        engine.destroy()
        super.onDestroy()
    }
}
