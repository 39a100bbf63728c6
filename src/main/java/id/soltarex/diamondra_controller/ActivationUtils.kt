/*
 * Derives a per-device activation code from the ANDROID_ID and the matching registration code from
 * it, both with FNV-1a 64-bit hashing, and keeps activation data in private SharedPreferences. The
 * activation code hashes the raw ID; the registration code hashes the activation code's eight hex
 * digits plus SECRET_KEY. verifyRegistrationCode recomputes both on every call, so checking a code
 * needs no stored state. loadAndValidateActivation reruns that check on the string saved under
 * KEY_ACTIVATION_CODE, while the isActivated flag is stored on its own and no verification
 * function reads or writes it.
 */
package id.soltarex.diamondra_controller

import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * ActivationUtils.kt - DiamondRa Controller Activation System
 *
 * HOW IT WORKS:
 * 1. Generate a unique, device-specific Activation Code from Android ID.
 * 2. Show the Activation Code to the user.
 * 3. The user obtains the matching Registration Code for that Activation Code.
 * 4. User enters the Registration Code in the app.
 * 5. App validates the Registration Code and saves the activation status.
 */

// Secret mixed into the registration hash.
private const val SECRET_KEY = "YOUR_SECRET_KEY"
/**
 * Becomes the first two characters of both the activation code and the registration code, because
 * generateRegistrationCode copies it from the activation code.
 */
private const val APP_ID = "4A" // DiamondRa Controller identifier

// Keys for SharedPreferences
private const val PREFS = "diamondra_controller_prefs"
/**
 * Holds the string that loadAndValidateActivation later checks as a registration code.
 */
private const val KEY_ACTIVATION_CODE = "activation_code"
/**
 * Written by saveActivationStatus and clearActivation and read by isActivated; it defaults to
 * false when never saved.
 */
private const val KEY_IS_ACTIVATED = "isActivated"

// --- FNV-1a 64-bit Hash ---

/**
 * Calculates the FNV-1a 64-bit hash of a string.
 * @param data The string to hash (will be treated as UTF-8).
 * @return The 64-bit hash as a Long.
 */
fun fnv1a64(data: String): Long {
    var hash: Long = -0x340D631B7BDDDCDBL // FNV_OFFSET_64 as a signed Long
    val FNV_PRIME_64: Long = 0x100000001B3L    // FNV_PRIME_64
    
    val bytes = data.toByteArray(Charsets.UTF_8)
    
    for (byte in bytes) {
        // Masking with 0xFF turns the signed byte into 0..255, so a byte such as -1 is mixed in as
        // 255 and does not set every upper bit of the hash.
        hash = hash xor (byte.toLong() and 0xFF)
        // Long multiplication wraps silently, which gives the modulo 2^64 arithmetic the hash
        // needs.
        hash *= FNV_PRIME_64
    }
    
    return hash
}

// --- Core Activation Logic ---

/**
 * Generates the Activation Code for this device.
 * This code is unique to the device's Android ID.
 * @param context The application context.
 * @return The Activation Code (e.g., "4A-1A2B-3C4D").
 */
fun generateActivationCode(context: Context): String {
    // The !! throws NullPointerException if the platform returns no ANDROID_ID.
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)!!
    val hash = fnv1a64(androidId)
    
    // Unsigned hex, padded to 16 digits, first 8 kept
    val hashHex = hash.toULong().toString(16).uppercase(Locale.ROOT)
    // Padding to 16 digits keeps the position fixed, so the first 8 digits are always the upper 32
    // bits of the hash; a hash with hex "ABC" gives 13 zeros, then "ABC", and "00000000" is kept.
    val hash8Uppercase = hashHex.padStart(16, '0').substring(0, 8)

    val segment1 = hash8Uppercase.substring(0, 4)
    val segment2 = hash8Uppercase.substring(4, 8)

    // The result is always 2 + 4 + 4 = 10 characters once the dashes are removed, which is exactly
    // what generateRegistrationCode accepts.
    return "$APP_ID-$segment1-$segment2".uppercase(Locale.ROOT)
}

/**
 * Generates the Registration Code from an Activation Code.
 * @param codeActivation The code displayed to the user.
 * @return The Registration Code to be entered by the user, or "" if the code is malformed.
 */
fun generateRegistrationCode(codeActivation: String): String {
    // Dashes and spaces are stripped and case is folded, so "4a-1a2b 3c4d" and "4A1A2B3C4D" give
    // the same result.
    val cleanActivationCode = codeActivation.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
    if (cleanActivationCode.length != 10) return ""

    val appId = cleanActivationCode.substring(0, 2)
    val baseCode = cleanActivationCode.substring(2, 10)

    // Only the eight hash digits are hashed, with SECRET_KEY appended; the two-character prefix is
    // copied into the result unhashed.
    val registrationHash = fnv1a64(baseCode + SECRET_KEY)
    
    // Unsigned hex, padded to 14 digits, first 14 kept
    val checksumHex = registrationHash.toULong().toString(16).uppercase(Locale.ROOT)
    // Unlike the activation code, padding goes only to 14 digits. A 16-digit hex string loses its
    // last two digits and a 15-digit one its last digit. A string shorter than 14 digits gets
    // leading zeros.
    val checksum = checksumHex.padStart(14, '0').substring(0, 14)

    // The result is 16 characters with no dashes; "4A-1A2B-3C4D" yields "4A" followed by 14 hex
    // digits.
    return "$appId$checksum".uppercase(Locale.ROOT)
}

/**
 * Verifies if the entered Registration Code is correct for this device's Activation Code.
 * @param context The application context.
 * @param enteredCode The Registration Code entered by the user.
 * @return True if the code is valid, false otherwise.
 */
fun verifyRegistrationCode(context: Context, enteredCode: String): Boolean {
    // Because the activation code is rebuilt from this device's ID, it always has 10 characters,
    // so the expected code is never the empty string.
    val currentActivationCode = generateActivationCode(context)
    val correctRegistrationCode = generateRegistrationCode(currentActivationCode)
    
    // The entered code is cleaned the same way as the activation code, so dashes, spaces and lower
    // case in user input don't cause a mismatch.
    val cleanEnteredCode = enteredCode.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
    
    return cleanEnteredCode == correctRegistrationCode
}

// --- Local Storage Management ---

fun saveActivationCode(context: Context, code: String) {
    // MODE_PRIVATE limits the file to this app; every helper below uses the same file name.
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // apply() writes in the background, so the new value is visible in memory at once but may not
    // yet be on disk.
    prefs.edit().putString(KEY_ACTIVATION_CODE, code).apply()
}

fun getStoredActivationCode(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getString(KEY_ACTIVATION_CODE, null)
}

fun clearActivation(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Both changes go into one editor, so they are committed together.
    prefs.edit().remove(KEY_ACTIVATION_CODE).putBoolean(KEY_IS_ACTIVATED, false).apply()
}

fun saveActivationStatus(context: Context, isActivated: Boolean) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    prefs.edit().putBoolean(KEY_IS_ACTIVATED, isActivated).apply()
}

fun isActivated(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getBoolean(KEY_IS_ACTIVATED, false)
}

/**
 * Logic to load and verify the saved activation code on app start.
 * @param context The application context.
 * @return True if a valid activation code is found and verified.
 */
fun loadAndValidateActivation(context: Context): Boolean {
    // Returns false when nothing was saved. Otherwise the saved string goes through the same
    // recompute-and-compare path as a freshly entered code, so it fails if this device's
    // ANDROID_ID differs from the one it was made for.
    val storedCode = getStoredActivationCode(context) ?: return false
    
    // Simply verify if the stored code is consistent with the current device ID and secret key.
    return verifyRegistrationCode(context, storedCode)
}
