/*
 * Derives a per-device activation ID from the Android ID using 64-bit FNV-1a, derives the matching
 * registration code from that ID plus a fixed key, and checks an entered code against it. The
 * entered code and an activated flag are kept in private shared preferences under separate keys.
 * loadAndValidateActivation re-derives the expected code on every call and never reads the flag,
 * so callers writing one value must keep the other in step.
 */
package id.soltarex.solfeo

import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * Konfigurasi aktivasi dengan FNV-1a 64-bit
 */
private const val APP_ID = "4A"
private const val SECRET_KEY = "SECRET_KEY_PLACEHOLDER"
private const val PREFS = "app_preferences"
private const val KEY_ACTIVATION_CODE = "activation_code"
private const val KEY_IS_ACTIVATED = "isActivated"

/**
 * Generate Activation ID dari ANDROID_ID perangkat menggunakan FNV-1a hash (64-bit)
 * Format: APP_ID-[4hex]-[4hex]
 */
fun generateActivationCode(context: Context): String {
    val UUID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // Throws NullPointerException if the secure settings lookup returns null.
    val fnv = fnv1a64(UUID!!)

    // Unsigned conversion keeps negative hashes free of a minus sign, and padding to 16 digits
    // keeps the substring offsets fixed.
    val hex16 = java.lang.Long.toUnsignedString(fnv, 16)
        .uppercase(Locale.ROOT)
        .padStart(16, '0')

    val part1 = hex16.substring(0, 4)
    val part2 = hex16.substring(4, 8)

    // Uses the top 32 bits of the hash; a hex16 starting "0123ABCD" gives "4A-0123-ABCD".
    return "$APP_ID-$part1-$part2".uppercase(Locale.ROOT)
}

/**
 * Generate Registration Code dari Activation ID
 * Algoritma: FNV-1a(8 hex dari Activation ID + SECRET_KEY)
 *
 * Format Registration Code: prefix 2 karakter + 14 karakter hex
 * Mengembalikan string kosong jika Activation ID tidak valid
 */
fun generateRegistrationCode(codeActivation: String): String {
    val clean = codeActivation.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
    // A valid ID strips to exactly 10 characters: the 2-character prefix plus 8 hex digits; any
    // other length returns an empty string.
    if (clean.length != 10) return ""
    val prefix = clean.substring(0, 2)        // Ambil prefix
    val UUIDpart2 = clean.substring(2, 10)    // Ambil part2: 8 hex chars

    // The registration code depends only on the 8 hash digits and the key, so the prefix is copied
    // through unchanged.
    val fullAlgoritma = UUIDpart2 + SECRET_KEY

    val ValueFNV = fnv1a64(fullAlgoritma)

    val hex16 = java.lang.Long.toUnsignedString(ValueFNV, 16)
        .uppercase(Locale.ROOT)
        .padStart(16, '0')

    // Keeps the top 56 bits, so the result is always 16 characters.
    val hex14 = hex16.substring(0, 14)
    return (prefix + hex14).uppercase(Locale.ROOT)
}

fun verifyActivationCode(context: Context, enteredCode: String): Boolean {
    // Normalising the same way as generateRegistrationCode lets lowercase or dash-separated input
    // still match.
    val clean = enteredCode.replace("-", "").replace(" ", "").uppercase(Locale.ROOT)
    val expectedCode = generateRegistrationCode(generateActivationCode(context))
    return (clean == expectedCode)
}

/**
 * Simpan kode aktivasi
 */
fun saveActivationCode(context: Context, code: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_ACTIVATION_CODE, code)
        .apply()
}

/**
 * Ambil kode aktivasi yang tersimpan
 */
fun getStoredActivationCode(context: Context): String? {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_ACTIVATION_CODE, null)
}

/**
 * Hapus aktivasi
 */
fun clearActivation(context: Context) {
    // Removing the code and clearing the flag in one edit commits both changes together.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_ACTIVATION_CODE)
        .putBoolean(KEY_IS_ACTIVATED, false)
        .apply()
}

/**
 * Simpan status aktivasi
 */
fun saveActivationStatus(context: Context, isActivated: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_IS_ACTIVATED, isActivated)
        .apply()
}

/**
 * Cek status aktivasi
 */
fun isActivated(context: Context): Boolean {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_IS_ACTIVATED, false)
}

/**
 * Load aktivasi dan cek apakah valid
 */
fun loadAndValidateActivation(context: Context): Boolean {
    // With no stored code the result is false.
    val storedActivationCode = getStoredActivationCode(context) ?: return false
    return verifyActivationCode(context, storedActivationCode)
}

/**
 * FNV-1a hash 64-bit
 */
fun fnv1a64(data: String): Long {
    // Standard FNV-1a 64-bit offset basis, written as a signed Long.
    var hash: Long = -0x340d631b7bdddcdbL // FNV offset basis untuk 64-bit
    data.toByteArray(Charsets.UTF_8).forEach { byte ->
        hash = hash xor (byte.toLong() and 0xFF)
        // Long multiplication wraps modulo 2^64, which is what FNV requires.
        hash *= 0x100000001b3L // FNV prime untuk 64-bit
    }
    return hash
}
