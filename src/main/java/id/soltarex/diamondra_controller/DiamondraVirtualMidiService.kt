package id.soltarex.diamondra_controller

import android.media.midi.MidiDeviceService
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper

/**
 * Virtual MIDI device service. Other apps can send MIDI to this app through
 * its input port, and [sendMidiOut] sends MIDI back through its output port.
 */
class DiamondraVirtualMidiService : MidiDeviceService() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null while no service instance is
         * alive.
         */
        @Volatile var instance: DiamondraVirtualMidiService? = null

        /** Called on the main thread for channel messages received on the input port. */
        @Volatile var onMidiMessage: ((status: Int, d1: Int, d2: Int) -> Unit)? = null

        /**
         * Called directly on the receiving thread for every Note On/Off received.
         * When null, notes are delivered through [onMidiMessage] instead.
         * Low 4 bits of status = channel (0-15), d1 = note, d2 = velocity.
         */
        @Volatile var onMidiNoteRaw: ((status: Int, note: Int, velocity: Int) -> Unit)? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer instance is not wiped out
        // by an older one's destroy.
        if (instance === this) instance = null
        super.onDestroy()
    }

    // Send a 3-byte MIDI message to the first output port receiver.
    fun sendMidiOut(status: Int, d1: Int, d2: Int) {
        val receivers = outputPortReceivers
        if (receivers.isEmpty()) return
        // Only the first connected output receiver gets the message. With no connection the call
        // does nothing.
        val r = receivers[0] ?: return
        val data = byteArrayOf(status.toByte(), d1.toByte(), d2.toByte())
        // A failing send is dropped without notice. nanoTime timestamps the message for immediate
        // delivery.
        try { r.send(data, 0, 3, System.nanoTime()) } catch (_: Exception) {}
    }

    override fun onGetInputPortReceivers(): Array<MidiReceiver> {
        // Each call creates a new parser with its own running-status state.
        return arrayOf(VirtualMidiReceiver())
    }

    private class VirtualMidiReceiver : MidiReceiver() {

        /**
         * Both fields persist across onSend calls, so running status and messages split between
         * calls still parse. dat1 = -1 means no first data byte is pending.
         */
        private var runStatus = 0
        private var dat1 = -1
        private val uiHandler = Handler(Looper.getMainLooper())

        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            for (i in 0 until count) {
                val b = data[offset + i].toInt() and 0xFF
                when {
                    // real-time byte (timing clock, start, stop...): may come between any two
                    // bytes and leaves running status and a pending data byte as they are
                    b >= 0xF8 -> {}

                    // new status byte
                    b >= 0x80 -> { runStatus = b; dat1 = -1 }

                    // Note On / Note Off — forward raw status + note + velocity
                    runStatus and 0xF0 == 0x80 || runStatus and 0xF0 == 0x90 -> {
                        // With running status, 90 3C 64 3C 00 yields two events: (0x90, 60, 100)
                        // and then (0x90, 60, 0).
                        if (dat1 < 0) { dat1 = b; continue }
                        val note = dat1 and 0x7F
                        val vel  = b and 0x7F
                        // Use raw callback if registered (passes full status + note + velocity)
                        val raw = onMidiNoteRaw
                        if (raw != null) {
                            // Runs on the MIDI receiving thread, not the main thread. Note On with
                            // velocity 0 is passed through unchanged.
                            raw(runStatus, note, vel)
                        } else {
                            // fallback: deliver through onMidiMessage on the main thread
                            val st = runStatus
                            // The callback is read when the block runs, so one that has been
                            // cleared by then receives nothing.
                            uiHandler.post { onMidiMessage?.invoke(st, note, vel) }
                        }
                        dat1 = -1
                    }


                    // Control Change
                    runStatus and 0xF0 == 0xB0 -> {
                        if (dat1 < 0) { dat1 = b; continue }
                        val cc  = dat1 and 0x7F
                        val value = b and 0x7F
                        val st = runStatus
                        uiHandler.post { onMidiMessage?.invoke(st, cc, value) }
                        dat1 = -1
                    }

                    // Program Change (1 data byte)
                    runStatus and 0xF0 == 0xC0 -> {
                        val pc = b and 0x7F
                        val st = runStatus
                        // Program Change has one data byte, so d2 is always 0.
                        uiHandler.post { onMidiMessage?.invoke(st, pc, 0) }
                        dat1 = -1
                    }

                    // Pitch Bend (2 data bytes)
                    runStatus and 0xF0 == 0xE0 -> {
                        if (dat1 < 0) { dat1 = b; continue }
                        val lsb  = dat1 and 0x7F
                        val msb  = b   and 0x7F
                        val st = runStatus
                        // Passed as (lsb, msb). The 14-bit value is msb*128+lsb, e.g. 00 40 gives
                        // 8192, the centre.
                        uiHandler.post { onMidiMessage?.invoke(st, lsb, msb) }
                        dat1 = -1
                    }

                    else -> dat1 = -1
                }
            }
        }
    }
}
