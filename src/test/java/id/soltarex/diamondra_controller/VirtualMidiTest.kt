/*
 * Registers a fake system MIDI service with one input and one output port, then starts
 * MainActivity and DiamondraVirtualMidiService. Bytes sent to the input port are checked in the
 * engine trace and in the keyboard's highlight sets. A touch on the keyboard is checked as the
 * bytes that leave through the output port.
 */
package id.soltarex.diamondra_controller

import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import com.android.internal.midi.MidiDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** The virtual MIDI device joined to the engine and the keyboard of the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VirtualMidiTest {
    @After
    fun removeMidiService() {
        // The MIDI service added by the test is removed after it, so it does not stay registered
        // for later tests.
        ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowServiceManager::class.java, "binderServices")
            .remove(Context.MIDI_SERVICE)
    }

    @Test
    fun inputPortPlaysTheEngineAndKeyboardNotesLeaveThroughTheOutputPort() {
        // The system's MIDI service, as the host hands it to a MidiDeviceService: one input and one output port.
        val info = MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, arrayOf("input"), arrayOf("output"), Bundle(), false, 0)
        // The proxy answers getServiceDeviceInfo with info and every other IMidiManager call with
        // null.
        val manager = Proxy.newProxyInstance(IMidiManager::class.java.classLoader, arrayOf(IMidiManager::class.java)) { _, method, _ ->
            if (method.name == "getServiceDeviceInfo") info else null
        } as IMidiManager
        // The manager is registered before the activity and service start, so both find it as the
        // MIDI service.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, manager)
        MainActivity.currentPage = 0
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(DiamondraVirtualMidiService::class.java).create().get()

        val mark = EngineTrace.mark()
        val input = service.onGetInputPortReceivers()[0]
        // Running status, with a timing clock (F8) between a note's two data bytes
        val bytes = byteArrayOf(0x90.toByte(), 60, 100, 62, 0xF8.toByte(), 90, 60, 0, 0x92.toByte(), 36, 80, 0xB0.toByte(), 30, 127, 0xC1.toByte(), 5)
        input.send(bytes, 0, bytes.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("noteOn 0 60 100", "noteOn 0 62 90", "noteOff 0 60", "noteOn 2 36 80",
            "programChange 0 49", "programChange 1 5"), EngineTrace.since(mark))
        val keyboard = activity.findViewById<PianoKeyboardView>(R.id.keyboard)!!
        val highlights = { name: String -> ReflectionHelpers.getField<Set<Int>>(keyboard, name) }
        // Notes from the port are drawn as highlights. 62 is still held on channel 0 after 60
        // ended, and channel 2's 36 is kept apart as a pedal note.
        assertEquals(setOf(62), highlights("externalNotes"))
        assertEquals(setOf(36), highlights("pedalNotes"))

        val received = mutableListOf<ByteArray>()
        (service.outputPortReceivers[0] as MidiDispatcher).sender.connect(object : MidiReceiver() {
            override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                received += msg.copyOfRange(offset, offset + count)
            }
        })
        keyboard.touch(MotionEvent.ACTION_DOWN, 5f, keyboard.height - 1f)
        // A touch at the keyboard's left edge sends a single note-on for 48 with velocity 126 on
        // channel 0, the same note the engine gets in MainActivityTest.
        assertArrayEquals(byteArrayOf(0x90.toByte(), 48, 126), received.single())
    }
}
