package app.rial.sdk.attestation

/**
 * Result of checking where an image came from.
 */
sealed class SourceVerificationResult {
    /**
     * The image looks like a camera capture.
     */
    data class Valid(
        val confidence: Double,
        val sourceType: String,
        val metadata: Map<String, String>
    ) : SourceVerificationResult()

    /**
     * These four cases carry only a reason text. Only Valid has a confidence and metadata.
     */
    data class Screenshot(val reason: String) : SourceVerificationResult()

    data class StockPhoto(val reason: String) : SourceVerificationResult()

    data class Suspicious(val reason: String) : SourceVerificationResult()

    data class Invalid(val reason: String) : SourceVerificationResult()
}
