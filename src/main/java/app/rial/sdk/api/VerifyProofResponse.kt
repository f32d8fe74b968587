/*
 * Result of verifyProof; timestamp is null only when the server returned a non-success status.
 */
package app.rial.sdk.api

data class VerifyProofResponse(
    val valid: Boolean,
    val timestamp: Long?,
    val hasLocation: Boolean,
    val hasAttestation: Boolean,
    val message: String
)
