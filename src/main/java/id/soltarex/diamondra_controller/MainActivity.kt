/*
 * Runs the organ controller screen. Touches on the keyboard, drawbar slider, knobs and switches go
 * to the local DiamondraEngine, are echoed as MIDI out, and are mirrored to an optional
 * DiamondraClient connected to a PC. The static currentPage picks the manual, and so the MIDI
 * channel, that the controls drive. pageValues keeps each page's nine slider values so showPage
 * can restore them on a page switch. State that the PC pushes back is handled on the UI thread and
 * rewrites pageValues, buttonStates and the knobs. onCreate's licence check decides whether the
 * demo banner is shown, and onResume and onPause start and stop the engine and a 100 ms meter
 * loop.
 */
package id.soltarex.diamondra_controller

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import id.soltarex.solfeo.MidiSliderView
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

class MainActivity : Activity() {

    /**
     * currentPage lives here rather than on an instance, so it outlasts a recreated activity and
     * can be set without one, as the tests do.
     */
    companion object {
        /** 0 = upper, 1 = lower, 2 = pedal (drawbars 0-2 and the six effect knobs). */
        var currentPage = 0

        /** The seller's WhatsApp number for activation requests (placeholder). */
        const val SELLER_NUMBER = 6280000000000L
        /**
         * Tag for every demo callback, so removeCallbacksAndMessages(DEMO_TOKEN) drops the demo's
         * pending notes but leaves meterTick alone, because meterTick is posted without a token.
         */
        private val DEMO_TOKEN = Any()
        /**
         * Matched in onActivityResult to pick out the QR scanner's result.
         */
        private const val REQUEST_SCAN = 1
        /**
         * Names for switches 2 to 5, in order: the switch index minus 2 selects the name, so
         * switch 3 sends "volume".
         */
        private val PERCUSSION_PARAMS = listOf("on", "volume", "decay", "harmonic")
        /**
         * The MIDI notes the demo plays on channel 0, one per step, which makes eight on/off
         * pairs.
         */
        private val DEMO_PHRASE = intArrayOf(48, 50, 52, 53, 55, 57, 59, 60)

        /** "Request code": copies the activation code, then opens a message to the seller. */
        @JvmStatic
        fun requestRegistrationCode(
            activity: MainActivity, message: String, sellerNumber: Long, clipLabel: String, activationCode: String, view: View
        ) {
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            clipboard!!.setPrimaryClip(ClipData.newPlainText(clipLabel, activationCode))
            // Uri.encode keeps the message's spaces, colons and other reserved characters inside
            // the text query parameter, so getQueryParameter("text") returns it intact; the seller
            // number forms the URI path.
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/$sellerNumber?text=" + Uri.encode(message))))
        }
    }

    /** Demo playback: 1 at 120 BPM, larger at slower tempos. */
    var playbackSpeedMultiplier = 1f

    /**
     * Indexed by currentPage; showPage puts the name on pageButton.
     */
    private val pageNames = arrayOf("UPPER", "LOWER", "PEDAL")
    /**
     * Labels are in speed order, so a label index is the speed 0, 1 or 2 that is passed to both
     * the engine and the client.
     */
    private val leslieLabels = arrayOf("STOP", "SLOW", "FAST")

    /** One row of the sound settings dialog: the range its SeekBar covers and the setter it drives. */
    private class SoundSetting(val label: String, val min: Int, val max: Int, var value: Int, val apply: (Int) -> Unit)

    /**
     * Each setting keeps its value here for as long as the activity lives, so reopening the dialog
     * shows the last choice. The lambdas reach engine only when a bar moves, which happens after
     * construction, so declaring engine further down does not matter.
     */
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
    /**
     * Checkbox state kept between dialog openings; the checkbox is rebuilt from it each time the
     * dialog opens.
     */
    private var ampOn = true

    /**
     * Created here but used only after engine.create in onCreate; ControlRulesTest shows that
     * sendCC before create leaves no trace. The engine is destroyed in onDestroy.
     */
    private val engine = DiamondraEngine()
    private lateinit var slider: MidiSliderView
    private lateinit var keyboard: PianoKeyboardView
    private lateinit var pageButton: Button
    private lateinit var demoBanner: View
    /**
     * The MIDI note the demo is sounding, or -1 when none is; stopDemo uses it to release a note
     * that was cut off mid-step.
     */
    private var demoNote = -1
    private lateinit var expressionKnob: RotaryKnobView
    private lateinit var leslieKnob: RotaryKnobView
    private lateinit var bankKnob: RotaryKnobView
    private lateinit var presetKnob: RotaryKnobView
    private lateinit var statusText: TextView
    /**
     * Null until the first PC connection; every client call goes through ?. so the controls still
     * work offline.
     */
    private var client: DiamondraClient? = null
    private lateinit var meterLeft: ProgressBar
    private lateinit var meterRight: ProgressBar

    // Meter dan pemulihan engine: tiap ~100 ms selama activity tampil
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms, so once onResume posts it the loop runs until onPause removes
     * it; restartIfNeeded runs on the same beat.
     */
    private val meterTick = object : Runnable {
        override fun run() {
            engine.restartIfNeeded()
            // Levels are scaled by 100 into the progress bars' integers, and toInt truncates, so
            // 0.429 shows as 42.
            meterLeft.progress = (engine.getLevelLeft() * 100).toInt()
            meterRight.progress = (engine.getLevelRight() * 100).toInt()
            handler.postDelayed(this, 100)
        }
    }

    // Nilai tersimpan per halaman (9 drawbar/knob) dan status 8 switch
    private val pageValues = Array(3) { IntArray(9) }
    /**
     * The eight switch states in slider order; the slider is always handed the whole array.
     */
    private val buttonStates = BooleanArray(8)
    /** The channel each held key's note on went to, so its note off follows it across a page switch. */
    private val noteChannels = IntArray(128)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        slider = findViewById<MidiSliderView>(R.id.slider)!!
        keyboard = findViewById<PianoKeyboardView>(R.id.keyboard)!!
        pageButton = findViewById<Button>(R.id.page_button)!!
        val valuesText = findViewById<TextView>(R.id.values_text)!!
        meterLeft = findViewById<ProgressBar>(R.id.meter_left)!!
        meterRight = findViewById<ProgressBar>(R.id.meter_right)!!

        // Runs before any listener is set, so every later sendCC, noteOn and level read goes to a
        // created engine.
        engine.create(this)

        // Lisensi: kode tersimpan divalidasi; tanpa aktivasi aplikasi berjalan dalam mode demo
        demoBanner = findViewById<View>(R.id.demo_banner)!!
        // A stored code that fails validation is removed, and the status is rewritten either way.
        // A stale stored "activated" flag therefore does not survive a failed check, as
        // LicenceAndDemoTest checks.
        val activated = loadAndValidateActivation(this)
        if (!activated && getStoredActivationCode(this) != null) clearActivation(this)
        saveActivationStatus(this, activated)
        // The banner follows the status that was just saved: hidden when activated, visible in
        // demo mode.
        demoBanner.visibility = if (isActivated(this)) View.GONE else View.VISIBLE
        setupDemoBanner()

        // Remembers the page at note on. With page 1 active, note 60 goes to engine channel 1 and
        // MIDI out gets status 0x91.
        keyboard.onNoteOn = { note, velocity ->
            noteChannels[note] = currentPage
            engine.noteOn(currentPage, note, velocity)
            DiamondraVirtualMidiService.instance?.sendMidiOut(0x90 or currentPage, note, velocity)
        }
        // Uses the channel stored at note on, not currentPage, so a key pressed on page 0 and
        // released after switching to page 1 still ends on channel 0.
        keyboard.onNoteOff = { note ->
            engine.noteOff(noteChannels[note], note)
            DiamondraVirtualMidiService.instance?.sendMidiOut(0x80 or noteChannels[note], note, 0)
        }

        slider.onCurrentValuesChanged = { valuesText.text = it }
        // Slider CCs 70 to 78 belong to columns 0 to 8, so cc - 70 is the column. On the pedal
        // page only columns 0-2 are drawbars sent to the PC, and column 4 goes as a reverb mix
        // from 0 to 1 (127 gives 1.0). The other pedal knobs reach only the engine and pageValues.
        slider.onControlChange = { cc, value ->
            engine.sendCC(currentPage, cc, value)
            val index = cc - 70
            pageValues[currentPage][index] = slider.getDrawbarValue(index)
            if (currentPage != 2 || index < 3) client?.setDrawbar(currentPage, index, slider.getDrawbarValue(index))
            else if (index == 4) client?.setReverbMix(slider.getDrawbarValue(index) / 127f)
        }
        // Each switch goes to the engine as CC 30+index with 127 or 0, and to the PC as a 0/1
        // setting.
        slider.onButtonChange = { index, on ->
            buttonStates[index] = on
            engine.sendCC(currentPage, 30 + index, if (on) 127 else 0)
            val bit = if (on) 1 else 0
            when (index) {
                // Switch 0 is upper vibrato and switch 1 is lower vibrato.
                0, 1 -> client?.setVibrato(if (index == 0) "upper" else "lower", bit)
                in 2..5 -> client?.setPercussion(PERCUSSION_PARAMS[index - 2], bit)
                // Switches 6 and 7 share the Leslie speed. Switch 6 toggles between stop (0) and
                // slow (1), and switch 7 toggles between slow (1) and fast (2). The last switch
                // touched wins, and onLeslieState sets both switches from a single speed.
                6 -> client?.setLeslieSpeed(if (on) 1 else 0)
                7 -> client?.setLeslieSpeed(if (on) 2 else 1)
            }
        }
        // Pushes the initial all-off states so the slider starts in step with buttonStates.
        slider.setButtonStates(buttonStates)

        pageButton.setOnClickListener {
            // Cycles 0, 1, 2, 0; showPage then loads the new page's stored values into the slider.
            currentPage = (currentPage + 1) % 3
            showPage()
        }
        val switchesButton = findViewById<Button>(R.id.switches_button)!!
        switchesButton.setOnClickListener {
            slider.isButtonMode = !slider.isButtonMode
            // The text names the mode that a tap switches to, not the current mode.
            switchesButton.text = if (slider.isButtonMode) "DRAWBARS" else "SWITCHES"
        }
        slider.onDrawbarLongPress = { showSoundSettings() }

        expressionKnob = findViewById<RotaryKnobView>(R.id.expression_knob)!!
        expressionKnob.label = "Expression"
        expressionKnob.value = 127
        // Sent as CC 11 on the current page, and to the PC as a fraction, so 64 gives about 0.5.
        expressionKnob.onValueChanged = { v ->
            engine.sendCC(currentPage, 11, v)
            client?.setExpression(v / 127f)
        }
        leslieKnob = findViewById<RotaryKnobView>(R.id.leslie_knob)!!
        leslieKnob.label = "Leslie"
        leslieKnob.valueLabels = leslieLabels
        // labelIndex maps the knob's 0..127 to the label the knob shows: 64 gives round(64/127*2)
        // = 1, which is SLOW, and that index is the speed.
        leslieKnob.onValueChanged = { v ->
            val speed = labelIndex(v, leslieLabels.size)
            engine.setLeslieSpeed(speed)
            client?.setLeslieSpeed(speed)
        }
        bankKnob = findViewById<RotaryKnobView>(R.id.bank_knob)!!
        bankKnob.label = "Bank"
        bankKnob.valueLabels = Array(4) { "${it + 1}" }
        // Bank labels are 1-based, hence the +1 after labelIndex: 127 gives index 3, which is bank
        // 4.
        bankKnob.onValueChanged = { v -> client?.selectBank(labelIndex(v, 4) + 1) }
        presetKnob = findViewById<RotaryKnobView>(R.id.preset_knob)!!
        presetKnob.label = "Preset"
        presetKnob.valueLabels = Array(9) { "${it + 1}" }
        // Loads preset 1-9 onto the manual of the current page.
        presetKnob.onValueChanged = { v -> client?.loadPreset(currentPage, labelIndex(v, 9) + 1) }
        // A long press on any knob, like a long press on the drawbars, opens the sound settings.
        for (knob in listOf(expressionKnob, leslieKnob, bankKnob, presetKnob)) knob.onLongPress = { showSoundSettings() }

        // MIDI dari aplikasi lain lewat port input perangkat MIDI virtual
        DiamondraVirtualMidiService.onMidiNoteRaw = { status, note, velocity ->
            val channel = status and 0x0F
            val on = status and 0xF0 == 0x90 && velocity > 0
            if (on) engine.noteOn(channel, note, velocity) else engine.noteOff(channel, note)
            if (channel == 2) keyboard.highlightPedalNote(note, on) else keyboard.highlightNote(note, on)
        }
        // Only CC (0xB0) and program change (0xC0) are forwarded, each to the channel in the low
        // nibble; other messages are dropped. The note hook above treats a note on with velocity 0
        // as a note off and lights the pedal row for channel 2. Both static hooks are cleared in
        // onDestroy.
        DiamondraVirtualMidiService.onMidiMessage = { status, d1, d2 ->
            when (status and 0xF0) {
                0xB0 -> engine.sendCC(status and 0x0F, d1, d2)
                0xC0 -> engine.programChange(status and 0x0F, d1)
            }
        }

        statusText = findViewById<TextView>(R.id.pc_status_text)!!
        findViewById<Button>(R.id.connect_pc_button)!!.setOnClickListener { showConnectPcDialog() }

        val presetSpinner = findViewById<Spinner>(R.id.preset_spinner)!!
        presetSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Registration presets") + REGISTRATION_PRESETS.map { it.name })
        presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the prompt, so the spinner's initial selection callback lands here
                // and applies nothing; position 3 applies preset index 2.
                if (position > 0) applyRegistration(REGISTRATION_PRESETS[position - 1])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Fills the slider from pageValues for whatever currentPage holds. That can be nonzero
        // after a recreation, because currentPage is static.
        showPage()
    }

    private fun setupDemoBanner() {
        val tempos = listOf("60 BPM", "90 BPM", "120 BPM", "150 BPM")
        val tempoSpinner = findViewById<Spinner>(R.id.tempo_spinner)!!
        tempoSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tempos)
        // Starts at 120 BPM, the tempo at which the multiplier is 1.
        tempoSpinner.setSelection(tempos.indexOf("120 BPM"))
        tempoSpinner.onItemSelectedListener = TempoSpinnerListener(tempos, this)
        findViewById<Button>(R.id.play_demo_button)!!.setOnClickListener { playDemo() }
        findViewById<Button>(R.id.activate_button)!!.setOnClickListener { showActivationDialog() }
    }

    /** Plays the demo phrase on channel 0 and the keyboard, each note 500 ms x playbackSpeedMultiplier. */
    private fun playDemo() {
        // Cancels any running phrase first, so a second press restarts from the first note.
        stopDemo()
        // 120 BPM gives 500 ms steps. 90 BPM gives a multiplier of 4/3, and (500 * 1.333).toLong()
        // = 666 ms.
        val step = (500 * playbackSpeedMultiplier).toLong()
        val start = SystemClock.uptimeMillis()
        for ((i, note) in DEMO_PHRASE.withIndex()) {
            // Note i starts at start + i*step and ends at start + (i+1)*step, the same moment note
            // i+1 starts. Its off is posted before the next note's on, and the handler runs
            // equal-time messages in posting order, so the trace reads off 48, then on 50.
            handler.postAtTime({
                demoNote = note
                engine.noteOn(0, note, 100)
                keyboard.highlightNote(note, true)
            }, DEMO_TOKEN, start + i * step)
            handler.postAtTime({ demoNoteOff() }, DEMO_TOKEN, start + (i + 1) * step)
        }
    }

    private fun stopDemo() {
        // Drops only the demo's callbacks; meterTick has no token and keeps running.
        handler.removeCallbacksAndMessages(DEMO_TOKEN)
        // Releases a note that was cut off between its on and its off.
        if (demoNote >= 0) demoNoteOff()
    }

    private fun demoNoteOff() {
        engine.noteOff(0, demoNote)
        keyboard.highlightNote(demoNote, false)
        // -1 marks that no demo note is sounding.
        demoNote = -1
    }

    private fun showActivationDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_activation, null)
        // The code shown here is the value that request_code_button copies and sends.
        val code = generateActivationCode(this)
        view.findViewById<TextView>(R.id.activation_code_text)!!.text = "Activation code: $code"
        val dialog = AlertDialog.Builder(this).setTitle("Activate").setView(view).create()
        view.findViewById<Button>(R.id.activate_code_button)!!.setOnClickListener {
            // Trimmed so stray spaces from pasting do not fail verification.
            val entered = view.findViewById<EditText>(R.id.registration_code_edit)!!.text.toString().trim()
            when {
                entered.isEmpty() -> toast("Please enter the registration code")
                // On success the code and status are stored and the banner is hidden at once. On
                // any failure the dialog stays open for another try.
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
        // The listener keeps the message and code; on click it copies the code and opens the
        // message addressed to SELLER_NUMBER.
        view.findViewById<Button>(R.id.request_code_button)!!.setOnClickListener(
            RequestCodeClickListener(this,
                "Hello, please send the registration code for my activation code: $code",
                SELLER_NUMBER, "Activation code", code))
        dialog.show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun showConnectPcDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_connect_pc, null)
        // Every field is read trimmed.
        fun field(id: Int) = view.findViewById<EditText>(id)!!.text.toString().trim()
        val dialog = AlertDialog.Builder(this).setTitle("Connect PC").setView(view).create()
        view.findViewById<Button>(R.id.connect_button)!!.setOnClickListener {
            val host = field(R.id.host_edit)
            val port = field(R.id.port_edit).toIntOrNull()
            // Rejects an empty host and a port that is missing, not a number, or outside 1..65535,
            // and the dialog stays open. The secret may be empty.
            if (host.isEmpty() || port == null || port !in 1..65535) {
                toast("Enter a host and a port from 1 to 65535")
            } else {
                connectPc(host, port, field(R.id.secret_edit))
                dialog.dismiss()
            }
        }
        view.findViewById<Button>(R.id.scan_qr_button)!!.setOnClickListener {
            try {
                // Asks an installed scanner app for a scan by intent action; its result returns in
                // onActivityResult under REQUEST_SCAN. The dialog closes only if the scanner
                // started.
                startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN)
                dialog.dismiss()
            } catch (e: ActivityNotFoundException) {
                toast("No QR scanner app installed")
            }
        }
        view.findViewById<Button>(R.id.wifi_qr_button)!!.setOnClickListener {
            val ssid = field(R.id.wifi_ssid_edit)
            // Only the SSID is required; the password may be empty.
            if (ssid.isEmpty()) toast("Enter the Wi-Fi name")
            else view.findViewById<ImageView>(R.id.wifi_qr_image)!!
                .setImageBitmap(generateWifiQrBitmap(ssid, view.findViewById<EditText>(R.id.wifi_password_edit)!!.text.toString()))
        }
        dialog.show()
    }

    /** A QR code that joins a phone to the Wi-Fi network [ssid]. */
    fun generateWifiQrBitmap(ssid: String, password: String): Bitmap {
        // Builds the WPA join string with semicolons, commas, quotes and backslashes escaped in
        // both SSID and password, encoded as UTF-8 at 512 by 512.
        val matrix = QRCodeWriter().encode("WIFI:T:WPA;S:${WifiQrEscape(ssid)};P:${WifiQrEscape(password)};;",
            BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // The pixels are row-major: index it is x = it % width, y = it / width, so with width 512
        // index 513 is pixel (1, 1). The matrix's own size is used, not the 512 that was
        // requested.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled scan change nothing.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK) return
        when (val result = parseQrPayload(data?.getStringExtra("SCAN_RESULT"))) {
            is QRScanResult.Success -> connectPc(result.host, result.port, result.secret)
            is QRScanResult.InvalidFormat -> toast(result.message)
        }
    }

    /** The PC shows {"host":"…","port":N,"secret":"…"} as its QR code. */
    private fun parseQrPayload(text: String?): QRScanResult = try {
        // A missing extra becomes "", which JSONObject rejects with JSONException, the same path
        // as any text that is not this JSON.
        val json = JSONObject(text ?: "")
        // getString and getInt throw JSONException when their key is missing, which gives the
        // not-a-connection message; optString gives "" for a missing secret.
        val host = json.getString("host")
        val port = json.getInt("port")
        // A present but empty host, or a port such as 0 or 70000, gives the no-valid-host message
        // instead.
        if (host.isEmpty() || port !in 1..65535) QRScanResult.InvalidFormat("QR code has no valid host and port")
        else QRScanResult.Success(host, port, json.optString("secret"))
    } catch (e: JSONException) {
        QRScanResult.InvalidFormat("Not a DiamondRa connection QR code")
    }

    private fun connectPc(host: String, port: Int, secret: String) {
        client?.let {
            // The old client's teardown must leave the new status alone; it is offline until the new one connects.
            it.onDisconnected = DoNothing
            it.disconnect()
            // Shows offline directly, because the silenced callback no longer will.
            statusText.text = "offline"
        }
        val c = DiamondraClient(host, port, secret)
        client = c
        // Every callback moves to the UI thread before touching views or pageValues. After
        // connecting, requestState asks the PC for its state, which comes back through the state
        // callbacks below.
        c.onConnected = { runOnUiThread { statusText.text = "connected to $host:$port"; c.requestState() } }
        c.onDisconnected = { runOnUiThread { statusText.text = "offline" } }
        c.onError = { message -> runOnUiThread { toast(message) } }
        c.onDrawbarsState = { manual, values -> runOnUiThread {
            // A manual outside 0..2 is ignored.
            if (manual in 0..2) {
                // Halaman 2: hanya drawbar 0-2, knob efek tidak termasuk
                for (i in 0 until if (manual == 2) 3 else 9) pageValues[manual][i] = values[i]
                // Other pages show their new values when they are next selected.
                if (manual == currentPage) showPage()
            }
        } }
        c.onPercussionState = { on, volume, decay, harmonic -> runOnUiThread {
            // Fills switches 2-5 in PERCUSSION_PARAMS order; any nonzero int counts as on.
            setButtons(2, on, volume != 0, decay != 0, harmonic != 0)
        } }
        c.onVibratoState = { upper, lower, _ -> runOnUiThread { setButtons(0, upper, lower) } }
        c.onLeslieState = { _, speed, _ -> runOnUiThread {
            // The inverse of switches 6 and 7: speed 0 turns both off, 1 turns 6 on and 7 off, and
            // 2 turns both on.
            setButtons(6, speed != 0, speed == 2)
            showLabel(leslieKnob, speed, leslieLabels.size)
        } }
        c.onEffectsState = { _, reverbMix, _, _ -> runOnUiThread {
            // The mix from 0 to 1 becomes the pedal page's column 4: 0.5 gives 63.5, which rounds
            // to 64.
            pageValues[2][4] = (reverbMix * 127).roundToInt()
            if (currentPage == 2) slider.setDrawbarValue(4, pageValues[2][4])
        } }
        // Same scale as the knob's outgoing value: 1.0 gives 127.
        c.onVolumesState = { _, expression, _ -> runOnUiThread { expressionKnob.value = (expression * 127).roundToInt() } }
        // Bank and presets arrive 1-based; showLabel takes 0-based indices and moves a knob only
        // if its label differs.
        c.onPresetState = { bank, upper, lower -> runOnUiThread {
            showLabel(bankKnob, bank - 1, 4)
            // The preset knob follows the lower manual on page 1 and the upper manual on pages 0
            // and 2.
            showLabel(presetKnob, (if (currentPage == 1) lower else upper) - 1, 9)
            statusText.text = "connected to $host:$port, bank $bank, upper $upper, lower $lower"
        } }
        // Called last, after every callback is assigned, so each callback is in place before the
        // client can fire it.
        c.connect()
    }

    /** Sets switches from [first] on and hands all eight to the slider. */
    private fun setButtons(first: Int, vararg states: Boolean) {
        // For example, setButtons(6, true, false) writes indices 6 and 7 and leaves 0-5 alone; the
        // states must fit between first and index 7.
        states.copyInto(buttonStates, first)
        slider.setButtonStates(buttonStates)
    }

    /** The label a knob shows for [value], with RotaryKnobView.onDraw's rounding. */
    private fun labelIndex(value: Int, count: Int) =
        (value / 127f * (count - 1)).roundToInt().coerceIn(0, count - 1)

    /** The knob value that shows label [index]: the inverse of [labelIndex]. */
    private fun labelValue(index: Int, count: Int) = index.coerceIn(0, count - 1) * 127 / (count - 1)

    /** Moves [knob] to label [index] only when it shows another, so a drag between labels is kept. */
    private fun showLabel(knob: RotaryKnobView, index: Int, count: Int) {
        // For example, with count 9 a knob at 100 shows round(100/127*8) = 6. Asking for index 6
        // leaves the knob where it is, while asking for 5 moves it to 5*127/8 = 79, which shows 5
        // again.
        if (labelIndex(knob.value, count) != index.coerceIn(0, count - 1)) knob.value = labelValue(index, count)
    }

    /** Upper and lower drawbars of a preset become pages 0 and 1 and reach the engine. */
    private fun applyRegistration(registration: Registration) {
        // Pages 0 and 1 take the upper and lower drawbars; the pedal page keeps its values.
        for ((manual, values) in listOf(registration.upper, registration.lower).withIndex()) {
            for (i in 0 until 9) {
                pageValues[manual][i] = values[i]
                // Drawbar positions 0..8 become inverted CCs 70+i: 0 gives 127, 4 gives 127 - 63.5
                // = 63.5, truncated to 63, and 8 gives 0. The PC gets the raw position from 0 to
                // 8.
                engine.sendCC(manual, 70 + i, (127f - values[i] * (127f / 8f)).toInt())
                client?.setDrawbar(manual, i, values[i])
            }
        }
        // Redraws the slider in case page 0 or 1 is showing.
        showPage()
    }

    private fun showSoundSettings() {
        // Rebuilt on each opening from soundSettings and ampOn, so it shows the last values.
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        for (setting in soundSettings) {
            val text = TextView(this).apply { text = "${setting.label}: ${setting.value}" }
            val bar = SeekBar(this).apply {
                // A SeekBar counts from 0, so the range is shifted by min: EQ -12..12 becomes
                // 0..24, and 0 dB sits at progress 12.
                max = setting.max - setting.min
                progress = setting.value - setting.min
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Undoes the shift and applies the value on every change, including the
                        // first programmatic one, so dragging is heard live.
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
        // One button for each output device reported when the dialog opens; a tap routes the
        // engine to that device id.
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
        // Drawbar columns hold 0..8 and pedal knobs hold 0..127, and the slider takes both through
        // the same setter.
        pageButton.text = pageNames[currentPage]
        for (i in 0 until 9) slider.setDrawbarValue(i, pageValues[currentPage][i])
    }

    override fun onResume() {
        super.onResume()
        // The engine starts before the first meter tick runs.
        engine.start()
        handler.post(meterTick)
    }

    override fun onPause() {
        // Stops the meter loop first so that no tick runs against a stopping engine. It then
        // cancels the demo, silences notes, clears the external and pedal highlights, and stops
        // the engine, which the test sees as noteOff, allNotesOff, stop.
        handler.removeCallbacks(meterTick)
        stopDemo()
        engine.allNotesOff()
        keyboard.clearExternalHighlights()
        keyboard.clearPedalHighlights()
        engine.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Clears the static MIDI hooks before the engine is destroyed, so the service no longer
        // calls into this activity's engine and keyboard.
        client?.disconnect()
        DiamondraVirtualMidiService.onMidiNoteRaw = null
        DiamondraVirtualMidiService.onMidiMessage = null
        engine.destroy()
        super.onDestroy()
    }
}
