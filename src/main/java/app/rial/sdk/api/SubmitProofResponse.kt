/*
 * Result of submitProof; proofId and verificationUrl are null only after a non-success status.
 */
package app.rial.sdk.api

data class SubmitProofResponse(
    val success: Boolean,
    val proofId: String?,
    val verificationUrl: String?,
    val message: String
)
