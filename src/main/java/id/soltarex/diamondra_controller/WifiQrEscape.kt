/*
 * Escapes SSID and password text for the Wi-Fi QR payload that generateWifiQrBitmap builds.
 */
package id.soltarex.diamondra_controller

internal object WifiQrEscape : (String) -> String {
    /**
     * Backslashes are escaped first so the ones added for ; , and " are not doubled. For example,
     * a;b becomes a\;b.
     */
    override fun invoke(s: String): String =
        s.replace("\\","\\\\")
         .replace(";", "\\;")
         .replace(",", "\\,")
         .replace("\"","\\\"")
}
