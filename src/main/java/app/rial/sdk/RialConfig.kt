/*
 * Holds the API key and endpoint, plus switches for location, timestamp and hardware-attestation
 * proofs; only the key is required.
 */
package app.rial.sdk

data class RialConfig(
    val apiKey: String,
    val baseUrl: String = "https://api.proofservice.example",
    val enableLocationProof: Boolean = true,
    val enableTimestampProof: Boolean = true,
    val enableHardwareAttestation: Boolean = true,
    val cloudProjectNumber: Long? = null
)
