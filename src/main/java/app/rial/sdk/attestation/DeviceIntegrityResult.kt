package app.rial.sdk.attestation

/**
 * Result of a device integrity check.
 */
sealed class DeviceIntegrityResult {
    /**
     * Integrity token retrieved successfully.
     */
    data class Success(val token: String, val timestamp: Long) : DeviceIntegrityResult()
    
    /**
     * Device integrity check is not configured.
     */
    object NotConfigured : DeviceIntegrityResult()
    
    /**
     * Device integrity check failed with an error.
     */
    data class Error(val message: String) : DeviceIntegrityResult()
}
