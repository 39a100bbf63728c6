/*
 * Wraps a native audio engine that is reached only through an opaque handle returned by
 * nativeCreate. The expected order is create, then start, with stop, restart and device switching
 * in between, and destroy last. After destroy, create can build a fresh engine. Each public method
 * checks that the handle is nonzero before calling native code, so calls made before create or
 * after destroy are silently dropped, and the level getters return 0. MIDI inputs are masked to
 * 4-bit channels and 7-bit data. sendCC also turns CC30–CC37 into Program Changes on channel 0.
 */
package id.soltarex.diamondra_controller

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Wrapper around the native synthesizer engine.
 * Synthesis (Leslie, amp sim, EQ) runs in native code.
 */
class DiamondraEngine {

    /**
     * Zero means no native engine exists; isCreated reads this, and destroy writes zero back so
     * the class returns to its uncreated state.
     */
    private var handle: Long = 0

    val isCreated: Boolean get() = handle != 0L
    /**
     * isCreated is checked first, so nativeIsRunning is never handed a zero handle.
     */
    val isRunning: Boolean get() = isCreated && nativeIsRunning(handle)

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "DiamondraEngine"
        const val MIN_API = Build.VERSION_CODES.O

        fun isSupported(): Boolean = true

        init {
            // Companion init runs when the class is loaded, so the library is in place before any
            // external method below can be called.
            System.loadLibrary("diamondra")
        }
    }

    fun create(context: Context, sampleRate: Int = 48000, bufferSize: Int = 256, audioDeviceId: Int = 0): Boolean {
        if (!isSupported()) {
            Log.e(TAG, "AAudio requires Android 8.0+ (API 26). Device has API ${Build.VERSION.SDK_INT}")
            return false
        }
        // A repeated create keeps the existing engine, ignores the new sampleRate, bufferSize and
        // device arguments, and still reports success.
        if (isCreated) {
            Log.w(TAG, "Engine already created")
            return true
        }
        // A zero result means native creation failed; handle stays zero, so every later call is
        // skipped.
        handle = nativeCreate(sampleRate, bufferSize, audioDeviceId)
        if (handle == 0L) {
            Log.e(TAG, "nativeCreate returned 0")
            return false
        }
        Log.i(TAG, "Engine created (SR=$sampleRate, buf=$bufferSize, deviceId=$audioDeviceId)")
        return true
    }

    fun start(): Boolean {
        if (!isCreated) { Log.e(TAG, "Cannot start – engine not created"); return false }
        // create does not start audio; start must follow a successful create, and it returns false
        // without one.
        val ok = nativeStart(handle)
        Log.i(TAG, "Engine start: $ok")
        return ok
    }

    fun stop() {
        if (!isCreated) return
        nativeStop(handle)
        Log.i(TAG, "Engine stopped")
    }

    fun destroy() {
        if (!isCreated) return
        // Notes are silenced and the stream stopped before the native engine is freed; handle is
        // then zeroed so no later call passes the freed handle.
        nativeAllNotesOff(handle)
        nativeStop(handle)
        nativeDestroy(handle)
        handle = 0
        Log.i(TAG, "Engine destroyed")
    }

    // ── MIDI ──────────────────────────────────────────────────────────────────

    fun noteOn(channel: Int, note: Int, velocity: Int) {
        // Masking wraps rather than clamps: note 130 becomes 2, channel 17 becomes 1, velocity 200
        // becomes 72.
        if (isCreated) nativeNoteOn(handle, channel and 0x0F, note and 0x7F, velocity and 0x7F)
    }

    fun noteOff(channel: Int, note: Int) {
        if (isCreated) nativeNoteOff(handle, channel and 0x0F, note and 0x7F)
    }

    fun allNotesOff() {
        if (isCreated) nativeAllNotesOff(handle)
    }

    /**
     * CC30–CC37 act as toggles that send a Program Change on channel 0
     * (one program when value > 0, another when value is 0).
     * Every other CC is passed through as a Control Change.
     */
    fun sendCC(channel: Int, cc: Int, value: Int) {
        if (!isCreated) return
        val ch = channel and 0x0F
        val v = value and 0x7F
        // Any nonzero masked value counts as on; value 128 masks to 0 and counts as off.
        val on = v > 0
        // Branches are tried in order; 70..78 and 11 forward exactly like the else branch. The cc
        // number itself is not masked here. Example: sendCC(5, 32, 127) sends Program Change 32 on
        // channel 0, ignoring channel 5, while sendCC(5, 32, 0) sends 31.
        when {
            cc in 70..78 -> nativeControlChange(handle, ch, cc, v)
            cc == 11 -> nativeControlChange(handle, ch, 11, v)
            cc == 30 -> nativeProgramChange(handle, 0, if (on) 49 else 50)
            cc == 31 -> nativeProgramChange(handle, 0, if (on) 47 else 48)
            cc == 32 -> nativeProgramChange(handle, 0, if (on) 32 else 31)
            cc == 33 -> nativeProgramChange(handle, 0, if (on) 34 else 33)
            cc == 34 -> nativeProgramChange(handle, 0, if (on) 35 else 36)
            cc == 35 -> nativeProgramChange(handle, 0, if (on) 38 else 37)
            cc == 36 -> nativeProgramChange(handle, 0, if (on) 52 else 51)
            cc == 37 -> nativeProgramChange(handle, 0, if (on) 53 else 52)
            else -> nativeControlChange(handle, ch, cc, v)
        }
    }

    /**
     * Leslie Speed Program Changes:  0=STOP, 1=SLOW, 2=FAST
     *   → PC 51 (Leslie Stop)  /  PC 52 (Leslie Slow)  /  PC 53 (Leslie Fast)
     */
    fun setLeslieSpeed(speed: Int) {
        if (!isCreated) return
        // Out-of-range speeds clamp: -1 becomes STOP (PC 51) and 7 becomes FAST (PC 53), the same
        // programs CC36 and CC37 send.
        val pc = when (speed.coerceIn(0, 2)) {
            0 -> 51   // STOP
            1 -> 52   // SLOW
            else -> 53 // FAST
        }
        Log.d(TAG, "setLeslieSpeed speed=$speed → PC $pc")
        nativeProgramChange(handle, 0, pc)
    }

    fun sendRawCC(channel: Int, cc: Int, value: Int) {
        // Unlike sendCC, cc is masked and never remapped, so CC30–CC37 reach native code as plain
        // Control Changes.
        if (isCreated) nativeControlChange(handle, channel and 0x0F, cc and 0x7F, value and 0x7F)
    }

    fun programChange(channel: Int, program: Int) {
        if (isCreated) nativeProgramChange(handle, channel and 0x0F, program and 0x7F)
    }

    // ── Metering ──────────────────────────────────────────────────────────────

    fun getLevelLeft(): Float = if (isCreated) nativeGetLevelLeft(handle) else 0f
    /**
     * Both level getters return 0f while no engine exists, so a meter can poll before create or
     * after destroy.
     */
    fun getLevelRight(): Float = if (isCreated) nativeGetLevelRight(handle) else 0f

    // ── Leslie parameter controls ─────────────────────────────────────────────

    fun setHornRpmSlow(rpm: Float) {
        // The Leslie, EQ, amp and keyclick setters pass values to native code unchecked; any range
        // limits are left to the native side.
        if (isCreated) nativeSetHornRpmSlow(handle, rpm)
    }

    fun setHornRpmFast(rpm: Float) {
        if (isCreated) nativeSetHornRpmFast(handle, rpm)
    }

    fun setDrumRpmSlow(rpm: Float) {
        if (isCreated) nativeSetDrumRpmSlow(handle, rpm)
    }

    fun setDrumRpmFast(rpm: Float) {
        if (isCreated) nativeSetDrumRpmFast(handle, rpm)
    }

    // ── Organ EQ ──────────────────────────────────────────────────────────────

    fun setEqLow(value: Float) {
        if (isCreated) nativeSetEqLow(handle, value)
    }

    fun setEqMid(value: Float) {
        if (isCreated) nativeSetEqMid(handle, value)
    }

    fun setEqHigh(value: Float) {
        if (isCreated) nativeSetEqHigh(handle, value)
    }

    // ── Amp / Cabinet ─────────────────────────────────────────────────────────

    fun setAmpEnabled(enabled: Boolean) {
        if (isCreated) nativeSetAmpEnabled(handle, enabled)
    }

    fun setAmpGain(gain: Float) {
        if (isCreated) nativeSetAmpGain(handle, gain)
    }

    fun setAmpCabinet(model: Int) {
        if (isCreated) nativeSetAmpCabinet(handle, model)
    }

    fun setKeyclickLevel(level: Float) {
        if (isCreated) nativeSetKeyclickLevel(handle, level)
    }

    // ── Recovery ──────────────────────────────────────────────────────────────

    fun restartIfNeeded(): Boolean {
        if (!isCreated) return false
        // Returns true only when a restart was needed and nativeRestart succeeded; false covers
        // both "not needed" and a failed restart.
        if (nativeNeedsRestart(handle)) {
            Log.w(TAG, "Engine needs restart – restarting...")
            return nativeRestart(handle)
        }
        return false
    }

    /**
     * Switch audio output to the given device and restart the stream.
     */
    fun setAudioDevice(deviceId: Int): Boolean {
        if (!isCreated) return false
        // The new device is set first, then the stream is stopped and started so the switch takes
        // effect. A stream that was stopped ends up running, and the result is the start outcome.
        nativeSetAudioDevice(handle, deviceId)
        nativeStop(handle)
        return nativeStart(handle)
    }

    // ── JNI declarations ──────────────────────────────────────────────────────

    private external fun nativeCreate(sampleRate: Int, bufferSize: Int, audioDeviceId: Int): Long
    /**
     * Each of these except nativeCreate takes the handle that nativeCreate returned.
     */
    private external fun nativeStart(handle: Long): Boolean
    private external fun nativeStop(handle: Long)
    private external fun nativeDestroy(handle: Long)
    private external fun nativeIsRunning(handle: Long): Boolean
    private external fun nativeNeedsRestart(handle: Long): Boolean
    private external fun nativeRestart(handle: Long): Boolean
    private external fun nativeNoteOn(handle: Long, channel: Int, note: Int, velocity: Int)
    private external fun nativeNoteOff(handle: Long, channel: Int, note: Int)
    private external fun nativeAllNotesOff(handle: Long)
    private external fun nativeControlChange(handle: Long, channel: Int, cc: Int, value: Int)
    private external fun nativeProgramChange(handle: Long, channel: Int, program: Int)
    private external fun nativeGetLevelLeft(handle: Long): Float
    private external fun nativeGetLevelRight(handle: Long): Float
    private external fun nativeSetHornRpmSlow(handle: Long, rpm: Float)
    private external fun nativeSetHornRpmFast(handle: Long, rpm: Float)
    private external fun nativeSetDrumRpmSlow(handle: Long, rpm: Float)
    private external fun nativeSetDrumRpmFast(handle: Long, rpm: Float)
    private external fun nativeSetEqLow(handle: Long, value: Float)
    private external fun nativeSetEqMid(handle: Long, value: Float)
    private external fun nativeSetEqHigh(handle: Long, value: Float)
    private external fun nativeSetAmpEnabled(handle: Long, enabled: Boolean)
    private external fun nativeSetAmpGain(handle: Long, gain: Float)
    private external fun nativeSetAmpCabinet(handle: Long, model: Int)
    private external fun nativeSetKeyclickLevel(handle: Long, level: Float)
    private external fun nativeSetAudioDevice(handle: Long, deviceId: Int)
}
