/*
 * Bundles a commitment, signature, proof and public inputs into one immutable value.
 */
package app.rial.sdk.crypto

data class ZKProof(
    val commitment: String,
    val signature: String,
    val proof: String,
    val publicInputs: Map<String, Any>
)
