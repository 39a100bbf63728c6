package id.soltarex.diamondra_controller

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import id.soltarex.solfeo.MidiSliderView
import kotlin.math.roundToInt

class MainActivity : Activity() {

    companion object {
        /** 0 = upper, 1 = lower, 2 = pedal (drawbars 0-2 and the six effect knobs). */
        var currentPage = 0

        /** The seller's WhatsApp number for activation requests (placeholder). */
        const val SELLER_NUMBER = 6280000000000L
        private val DEMO_TOKEN = Any()
        private val DEMO_PHRASE = intArrayOf(60, 62, 64, 65, 67, 69, 71, 72)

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
    private val leslieLabels = arrayOf("STOP", "SLOW", "FAST")

    /** One row of the sound settings dialog: the range its SeekBar covers and the setter it drives. */
    private class SoundSetting(val label: String, val min: Int, val max: Int, var value: Int, val apply: (Int) -> Unit)

    private val soundSettings = listOf(
        SoundSetting("Horn slow (RPM)", 0, 100, 40) { engine.setHornRpmSlow(it.toFloat()) },
        SoundSetting("Horn fast (RPM)", 100, 500, 400) { engine.setHornRpmFast(it.toFloat()) },
        SoundSetting("Drum slow (RPM)", 0, 100, 36) { engine.setDrumRpmSlow(it.toFloat()) },
        SoundSetting("Drum fast (RPM)", 100, 500, 340) { engine.setDrumRpmFast(it.toFloat()) },
        SoundSetting("EQ low (dB)", -12, 12, 0) { engine.setEqLow(it.toFloat()) },
        SoundSetting("EQ mid (dB)", -12, 12, 0) { engine.setEqMid(it.toFloat()) },
        SoundSetting("EQ high (dB)", -12, 12, 0) { engine.setEqHigh(it.toFloat()) },
        SoundSetting("Amp gain (%)", 0, 100, 50) { engine.setAmpGain(it / 100f) },
        SoundSetting("Amp cabinet", 0, 3, 0) { engine.setAmpCabinet(it) },
        SoundSetting("Key click (%)", 0, 100, 30) { engine.setKeyclickLevel(it / 100f) }
    )
    private var ampOn = true

    private val engine = DiamondraEngine()
    private lateinit var slider: MidiSliderView
    private lateinit var keyboard: PianoKeyboardView
    private lateinit var pageButton: Button
    private lateinit var demoBanner: View
    private var demoNote = -1
    private lateinit var meterLeft: ProgressBar
    private lateinit var meterRight: ProgressBar

    // Meter dan pemulihan engine: tiap ~100 ms selama activity tampil
    private val handler = Handler(Looper.getMainLooper())
    private val meterTick = object : Runnable {
        override fun run() {
            engine.restartIfNeeded()
            meterLeft.progress = (engine.getLevelLeft() * 100).toInt()
            meterRight.progress = (engine.getLevelRight() * 100).toInt()
            handler.postDelayed(this, 100)
        }
    }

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
        meterLeft = findViewById<ProgressBar>(R.id.meter_left)!!
        meterRight = findViewById<ProgressBar>(R.id.meter_right)!!

        engine.create(this)

        // Lisensi: kode tersimpan divalidasi; tanpa aktivasi aplikasi berjalan dalam mode demo
        demoBanner = findViewById<View>(R.id.demo_banner)!!
        val activated = loadAndValidateActivation(this)
        if (!activated && getStoredActivationCode(this) != null) clearActivation(this)
        saveActivationStatus(this, activated)
        demoBanner.visibility = if (isActivated(this)) View.GONE else View.VISIBLE
        setupDemoBanner()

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
        slider.onDrawbarLongPress = { showSoundSettings() }

        val expressionKnob = findViewById<RotaryKnobView>(R.id.expression_knob)!!
        expressionKnob.label = "Expression"
        expressionKnob.value = 127
        expressionKnob.onValueChanged = { v -> engine.sendCC(currentPage, 11, v) }
        val leslieKnob = findViewById<RotaryKnobView>(R.id.leslie_knob)!!
        leslieKnob.label = "Leslie"
        leslieKnob.valueLabels = leslieLabels
        leslieKnob.onValueChanged = { v -> engine.setLeslieSpeed(labelIndex(v, leslieLabels.size)) }
        for (knob in listOf(expressionKnob, leslieKnob)) knob.onLongPress = { showSoundSettings() }

        val presetSpinner = findViewById<Spinner>(R.id.preset_spinner)!!
        presetSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Registration presets") + REGISTRATION_PRESETS.map { it.name })
        presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) applyRegistration(REGISTRATION_PRESETS[position - 1])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        showPage()
    }

    private fun setupDemoBanner() {
        val tempos = listOf("60 BPM", "90 BPM", "120 BPM", "150 BPM")
        val tempoSpinner = findViewById<Spinner>(R.id.tempo_spinner)!!
        tempoSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tempos)
        tempoSpinner.setSelection(tempos.indexOf("120 BPM"))
        tempoSpinner.onItemSelectedListener = MainActivitySetupDemoBannerSpinner13(tempos, this)
        findViewById<Button>(R.id.play_demo_button)!!.setOnClickListener { playDemo() }
        findViewById<Button>(R.id.activate_button)!!.setOnClickListener { showActivationDialog() }
    }

    /** Plays the demo phrase on channel 0 and the keyboard, each note 500 ms x playbackSpeedMultiplier. */
    private fun playDemo() {
        handler.removeCallbacksAndMessages(DEMO_TOKEN)
        if (demoNote >= 0) demoNoteOff()
        val step = (500 * playbackSpeedMultiplier).toLong()
        val start = SystemClock.uptimeMillis()
        for ((i, note) in DEMO_PHRASE.withIndex()) {
            handler.postAtTime({
                demoNote = note
                engine.noteOn(0, note, 100)
                keyboard.highlightNote(note, true)
            }, DEMO_TOKEN, start + i * step)
            handler.postAtTime({ demoNoteOff() }, DEMO_TOKEN, start + (i + 1) * step)
        }
    }

    private fun demoNoteOff() {
        engine.noteOff(0, demoNote)
        keyboard.highlightNote(demoNote, false)
        demoNote = -1
    }

    private fun showActivationDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_activation, null)
        val code = generateActivationCode(this)
        view.findViewById<TextView>(R.id.activation_code_text)!!.text = "Activation code: $code"
        val dialog = AlertDialog.Builder(this).setTitle("Activate").setView(view).create()
        view.findViewById<Button>(R.id.activate_code_button)!!.setOnClickListener {
            val entered = view.findViewById<EditText>(R.id.registration_code_edit)!!.text.toString().trim()
            when {
                entered.isEmpty() -> toast("Please enter the registration code")
                verifyRegistrationCode(this, entered) -> {
                    saveActivationCode(this, entered)
                    saveActivationStatus(this, true)
                    demoBanner.visibility = View.GONE
                    toast("Activated")
                    dialog.dismiss()
                }
                else -> toast("Invalid registration code")
            }
        }
        view.findViewById<Button>(R.id.request_code_button)!!.setOnClickListener(
            MainActivityExternalSyntheticLambda47(this,
                "Hello, please send the registration code for my activation code: $code",
                SELLER_NUMBER, "Activation code", code))
        dialog.show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** The label a knob shows for [value], with RotaryKnobView.onDraw's rounding. */
    private fun labelIndex(value: Int, count: Int) =
        (value / 127f * (count - 1)).roundToInt().coerceIn(0, count - 1)

    /** Upper and lower drawbars of a preset become pages 0 and 1 and reach the engine. */
    private fun applyRegistration(registration: Registration) {
        for ((manual, values) in listOf(registration.upper, registration.lower).withIndex()) {
            for (i in 0 until 9) {
                pageValues[manual][i] = values[i]
                engine.sendCC(manual, 70 + i, (127f - values[i] * (127f / 8f)).toInt())
            }
        }
        showPage()
    }

    private fun showSoundSettings() {
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        for (setting in soundSettings) {
            val text = TextView(this).apply { text = "${setting.label}: ${setting.value}" }
            val bar = SeekBar(this).apply {
                max = setting.max - setting.min
                progress = setting.value - setting.min
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        setting.value = progress + setting.min
                        text.text = "${setting.label}: ${setting.value}"
                        setting.apply(setting.value)
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
            }
            rows.addView(text)
            rows.addView(bar)
        }
        rows.addView(CheckBox(this).apply {
            text = "Amp on"
            isChecked = ampOn
            setOnCheckedChangeListener { _, checked -> ampOn = checked; engine.setAmpEnabled(checked) }
        })
        rows.addView(TextView(this).apply { text = "Audio output" })
        val audio = getSystemService(AudioManager::class.java)!!
        for (device in audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            rows.addView(Button(this).apply {
                text = "${device.productName} (${device.id})"
                setOnClickListener { engine.setAudioDevice(device.id) }
            })
        }
        AlertDialog.Builder(this)
            .setTitle("Sound settings")
            .setView(ScrollView(this).apply { addView(rows) })
            .setPositiveButton("Close", null)
            .show()
    }

    /** Shows the current page's name and its nine stored values in the slider. */
    private fun showPage() {
        pageButton.text = pageNames[currentPage]
        for (i in 0 until 9) slider.setDrawbarValue(i, pageValues[currentPage][i])
    }

    override fun onResume() {
        super.onResume()
        engine.start()
        handler.post(meterTick)
    }

    override fun onPause() {
        handler.removeCallbacks(meterTick)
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
