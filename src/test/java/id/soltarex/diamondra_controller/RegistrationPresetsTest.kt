/*
 * Checks the parsed preset table: it has 200 entries, and entry 2 has the expected name and two
 * nine-value drawbar arrays. It also checks that Registration equality goes by name alone, since
 * that entry equals a copy with all-zero arrays while two differently named entries differ.
 */
package id.soltarex.diamondra_controller

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RegistrationPresetsTest {
    @Test
    fun presetsParseInTableOrderAndCompareByName() {
        assertEquals(200, REGISTRATION_PRESETS.size)
        val flute = REGISTRATION_PRESETS[2]
        assertEquals("Sweet Flute / Warm Pad", flute.name)
        assertArrayEquals(intArrayOf(0, 0, 8, 0, 0, 0, 0, 0, 0), flute.upper)
        assertArrayEquals(intArrayOf(0, 0, 5, 5, 4, 4, 0, 0, 0), flute.lower)
        assertEquals(flute, Registration(flute.name, IntArray(9), IntArray(9)))
        assertNotEquals(REGISTRATION_PRESETS[5], REGISTRATION_PRESETS[27])
    }
}
