/*
 * Runs a DiamondraPcServer on a free loopback port in a background thread, starts MainActivity and
 * joins the two through the connect dialog or a scanned QR result. The pc helper opens a second
 * raw client to the server. It sets the server's state before the app connects and reads it back
 * after the app has acted, so each test checks both sides. waitFor keeps running the main looper
 * and polls a condition on the status text or the latest toast until the app has caught up.
 * Teardown ends the activity before closing the server.
 */
package id.soltarex.diamondra_controller

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import diamondrapc.DiamondraPcServer
import id.soltarex.solfeo.MidiSliderView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.PrintWriter
import java.net.Socket

/** Connecting to the PC, mirroring and driving it, the Wi-Fi QR and the PC knobs, against the PC stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class PcConnectionTest {
    private lateinit var server: DiamondraPcServer
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val status get() = activity.findViewById<TextView>(R.id.pc_status_text)!!.text.toString()
    private val values get() = activity.findViewById<TextView>(R.id.values_text)!!.text.toString()

    @Before
    fun start() {
        MainActivity.currentPage = 0
        // Port 0 lets the OS pick a free port; server.port() reads back the one it got, and every
        // connect below uses it.
        server = DiamondraPcServer(0, "s3cret")
        // serve blocks in accept until the socket is closed, so it runs on its own thread and ends
        // when stop closes the server.
        Thread { server.serve() }.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        // The activity is torn down before the server closes, so the app side ends its connection
        // first.
        controller.pause().stop().destroy()
        server.close()
    }

    /** Sends [messages] as a second PC client, then returns the PC's full state by type (and manual). */
    private fun pc(vararg messages: String): Map<String, JSONObject> = Socket("127.0.0.1", server.port()).use { socket ->
        val out = PrintWriter(socket.getOutputStream(), true)
        // Each message used here gets exactly one reply line, so messages.size + 1 lines are
        // skipped: the connected reply plus one state line per message. request_state then yields
        // nine lines. The three state_drawbars lines are keyed by type plus manual
        // (state_drawbars0 to state_drawbars2), and the six other states by type alone.
        val reader = socket.getInputStream().bufferedReader()
        // The connect line must come first, because the server answers anything else before
        // authentication with an error and closes. request_state comes last, so its nine lines
        // follow every other reply.
        for (m in listOf("""{"type":"connect","secret":"s3cret"}""") + messages + """{"type":"request_state"}""") out.println(m)
        (0..messages.size).forEach { reader.readLine() }
        (1..9).map { JSONObject(reader.readLine()) }.associateBy { it.getString("type") + it.optString("manual") }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 5 s of real time. Each pass first runs whatever is queued on
        // the main looper, so view updates are in place before the condition is read. On timeout
        // the failure message carries the current status.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; status: $status" }
            Thread.sleep(20)
        }
    }

    private fun connectDialog(host: String, port: String, secret: String): android.app.Dialog {
        // This only fills in the fields. Callers press connect, scan or the Wi-Fi button
        // themselves and can reuse the returned dialog for a second try.
        activity.findViewById<Button>(R.id.connect_pc_button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.host_edit)!!.setText(host)
        dialog.findViewById<EditText>(R.id.port_edit)!!.setText(port)
        dialog.findViewById<EditText>(R.id.secret_edit)!!.setText(secret)
        return dialog
    }

    @Test
    fun connectsThroughTheDialogAndMirrorsThePcState() {
        // These messages set the server's state before the app connects, so the checks below show
        // what the app took over from the PC rather than what it sent.
        pc("""{"type":"drawbar","manual":0,"index":0,"value":8}""", """{"type":"percussion","param":"decay","value":1}""",
            """{"type":"leslie","param":"speed","value":2}""", """{"type":"volume","param":"expression","value":0.5}""",
            """{"type":"preset","action":"bank","index":3}""")
        connectDialog("127.0.0.1", "${server.port()}", "s3cret").findViewById<Button>(R.id.connect_button)!!.performClick()
        // The bank and preset part is awaited because the server's state dump sends state_preset
        // last.
        waitFor { status.endsWith("bank 3, upper 1, lower 1") }
        assertEquals("connected to 127.0.0.1:${server.port()}, bank 3, upper 1, lower 1", status)
        assertEquals("8 0 0 0 0 0 0 0 0", values)
        // Mirrored values appear on the app's 0 to 127 knobs: expression 0.5 shows as 64, the top
        // Leslie speed 2 as 127, and bank 3 as 84.
        assertEquals(64, activity.findViewById<RotaryKnobView>(R.id.expression_knob)!!.value)
        assertEquals(127, activity.findViewById<RotaryKnobView>(R.id.leslie_knob)!!.value)
        assertEquals(84, activity.findViewById<RotaryKnobView>(R.id.bank_knob)!!.value)
        activity.findViewById<Button>(R.id.switches_button)!!.performClick()
        assertEquals("0 0 0 0 1 0 1 1", values)
    }

    @Test
    fun wrongSecretShowsThePcsErrorAndEmptyHostIsRefused() {
        connectDialog("127.0.0.1", "${server.port()}", "s3cret").findViewById<Button>(R.id.connect_button)!!.performClick()
        waitFor { status.contains("bank") }
        // The empty host is refused by the app itself with a toast, before any socket is opened.
        val dialog = connectDialog("", "9000", "s3cret")
        dialog.findViewById<Button>(R.id.connect_button)!!.performClick()
        assertEquals("Enter a host and a port from 1 to 65535", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.host_edit)!!.setText("127.0.0.1")
        dialog.findViewById<EditText>(R.id.port_edit)!!.setText("${server.port()}")
        dialog.findViewById<EditText>(R.id.secret_edit)!!.setText("wrong")
        // This time a wrong secret reaches the server. The server answers with an error line and
        // closes, its message appears as the toast, and the status goes back to offline.
        dialog.findViewById<Button>(R.id.connect_button)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid secret" }
        assertEquals("offline", status)
    }

    @Test
    fun drawbarSwitchAndBankKnobDriveThePc() {
        connectDialog("127.0.0.1", "${server.port()}", "s3cret").findViewById<Button>(R.id.connect_button)!!.performClick()
        waitFor { status.contains("bank") }
        val slider = activity.findViewById<MidiSliderView>(R.id.slider)!!
        // A fraction of 1.1 is past the bottom, so upper drawbar 2 goes to 8; the server's
        // state_drawbars0 shows this at index 2 at the end.
        slider.touchColumn(2, 1.1f)
        slider.touchColumn(2, 1.1f, MotionEvent.ACTION_UP)
        activity.findViewById<Button>(R.id.switches_button)!!.performClick()
        for (switch in listOf(2, 6)) {
            // These are the centres of switch columns 2 and 6 out of eight.
            val (x, y) = slider.designPoint((switch + 0.5f) / 8f, 0.5f)
            slider.touch(MotionEvent.ACTION_DOWN, x, y)
        }
        // A slow drag: each step waits for the PC's state_preset, which comes after its state_leslie
        val bank = activity.findViewById<RotaryKnobView>(R.id.bank_knob)!!
        // The drag starts at the knob's bottom edge and then rises by twelfths of its height up to
        // the top.
        bank.touch(MotionEvent.ACTION_DOWN, 10f, bank.height.toFloat())
        for (step in 11 downTo 0) {
            // Clearing the status makes waitFor wait for a new status from this step's reply
            // instead of passing on the previous one.
            activity.findViewById<TextView>(R.id.pc_status_text)!!.text = ""
            bank.touch(MotionEvent.ACTION_MOVE, 10f, bank.height * step / 12f)
            waitFor { status.contains("bank") }
        }
        assertEquals("0 0 1 0 0 0 0 0", values)
        // The state is read through a separate client, so these values are what the server holds,
        // not what the app shows.
        val state = pc()
        assertEquals(4, state["state_preset"]!!.getInt("bank"))
        assertEquals(0, state["state_leslie"]!!.getInt("speed"))
        assertEquals(8, state["state_drawbars0"]!!.getJSONArray("values").getInt(2))
        assertEquals(true, state["state_percussion"]!!.getBoolean("on"))
    }

    @Test
    fun scannedPayloadConnectsAndABadOneIsRefused() {
        val shadow = shadowOf(activity)
        // The first payload has an empty host and must be refused with a toast. The second points
        // at the running server and must connect, which waitFor checks after the loop.
        for (payload in listOf("""{"host":"","port":9000,"secret":"x"}""", """{"host":"127.0.0.1","port":${server.port()},"secret":"s3cret"}""")) {
            activity.findViewById<Button>(R.id.connect_pc_button)!!.performClick()
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.scan_qr_button)!!.performClick()
            // The scan button starts an activity for a result with the ZXing scanner's SCAN
            // action. The test hands the payload back as the SCAN_RESULT extra.
            val request = shadow.nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
            if (payload.contains("\"\"")) assertEquals("QR code has no valid host and port", ShadowToast.getTextOfLatestToast())
        }
        waitFor { status.startsWith("connected to 127.0.0.1:${server.port()}") }
    }

    @Test
    fun wifiQrEncodesTheEscapedNetwork() {
        // The Wi-Fi QR needs no host or secret, so the dialog is opened without them.
        val dialog = connectDialog("", "9000", "")
        dialog.findViewById<EditText>(R.id.wifi_ssid_edit)!!.setText("Band;Room")
        // The SSID holds a semicolon, and the password holds a double quote, a comma and a
        // backslash. Each of these must come out with a backslash in front of it in the WIFI:
        // text.
        dialog.findViewById<EditText>(R.id.wifi_password_edit)!!.setText("p\"w,\\")
        dialog.findViewById<Button>(R.id.wifi_qr_button)!!.performClick()
        val bitmap = (dialog.findViewById<ImageView>(R.id.wifi_qr_image)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The image is read back with ZXing: its ARGB pixels become a luminance source, which is
        // binarized and then decoded as a QR code.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("WIFI:T:WPA;S:Band\\;Room;P:p\\\"w\\,\\\\;;", text)
    }
}
