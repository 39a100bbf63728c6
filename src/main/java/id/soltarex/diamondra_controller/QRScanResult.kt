package id.soltarex.diamondra_controller

/**
 * Sealed class untuk QR scan result
 */
sealed class QRScanResult {
    /**
     * Connection fields parsed from a scanned code.
     */
    data class Success(val host: String, val port: Int, val secret: String) : QRScanResult()
    data class InvalidFormat(val message: String) : QRScanResult()
}
