package app.rial.sdk.attestation

/**
 * Result of an attestation operation.
 */
sealed class AttestationResult {
    /**
     * Attestation succeeded.
     */
    data class Success(val message: String) : AttestationResult()
    
    /**
     * Attestation failed with an error.
     */
    data class Failure(val error: String) : AttestationResult()
}
