package app.rial.sdk.crypto

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import app.rial.sdk.attestation.CameraSourceVerifier
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.attestation.SourceVerificationResult
import app.rial.sdk.keystore.KeystoreManager
import java.security.MessageDigest
import java.security.Signature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates Zero-Knowledge proofs for content provenance verification.
 *
 * Proof generation and verification run on Dispatchers.Default to avoid blocking the main thread.
 *
 * @property context Application context
 * @property keystoreManager Keystore manager for cryptographic operations
 * @property hardwareAttestationManager Hardware attestation manager for hardware-key signing
 * @property cloudProjectNumber Optional cloud project number
 */
class ProofGenerator(
    private val context: Context,
    private val keystoreManager: KeystoreManager,
    private val hardwareAttestationManager: HardwareAttestationManager,
    private val cloudProjectNumber: Long?
) {
    private val cameraSourceVerifier = CameraSourceVerifier(context)

    companion object {
        private const val TAG = "ProofGenerator"
    }

    /**
     * Generates a ZK proof for the provided image metadata.
     *
     * Enhanced proof generation includes:
     * - Device integrity verification (Play Integrity API)
     * - Image hash signing (hardware key)
     * - Camera source verification (optional)
     * - ZK proof generation
     *
     * @param metadata The image metadata to generate proof for
     * @param imageUri Optional URI to verify image source (if null, skips source verification)
     * @return ZKProof containing commitment, signature, and proof data
     */
    suspend fun generateProof(metadata: ImageMetadata, imageUri: Uri? = null): ZKProof = withContext(Dispatchers.Default) {
        // Step 0: Verify image source (if URI provided)
        val sourceVerification = if (imageUri != null) {
            // Only a given URI produces source_* entries in the public inputs. A null URI leaves
            // them out.
            verifyImageSource(imageUri)
        } else {
            null
        }

        // Step 1: Request device integrity (Play Integrity API)
        val deviceIntegrity = requestDeviceIntegrity(metadata.imageHash)

        // Step 2: Sign image hash with hardware key
        val hardwareSignature = signWithHardwareKey(metadata.imageHash)

        // Step 3: Create commitment
        val commitment = createCommitment(metadata, deviceIntegrity, hardwareSignature)

        // Step 4: Sign the commitment using ECDSA
        val signature = signCommitment(commitment)

        // Step 5: Generate proof string from commitment and signature
        val proofData = generateZKProof(commitment, signature, metadata)

        // Step 6: Include public inputs that verifiers can see
        val publicInputs = extractPublicInputs(
            metadata = metadata,
            sourceVerification = sourceVerification,
            deviceIntegrity = deviceIntegrity,
            hardwareSignature = hardwareSignature
        )

        // The integrity result and the hardware signature are computed before the commitment
        // because both feed into it. The commitment is also signed after it is built, so this
        // order cannot change.
        ZKProof(
            commitment = commitment,
            signature = signature,
            proof = proofData,
            publicInputs = publicInputs
        )
    }

    /**
     * Verify that the image source is a real camera (not screenshot or stock photo).
     */
    private fun verifyImageSource(imageUri: Uri): SourceVerificationResult {
        // Never throws. A failure becomes Invalid, so proof generation goes on and the public
        // inputs report source_verified = false.
        return try {
            val result = cameraSourceVerifier.verifyImageSource(imageUri)

            when (result) {
                is SourceVerificationResult.Valid -> {
                    Log.d(TAG, "Source verification passed (confidence: ${result.confidence})")
                }
                is SourceVerificationResult.Screenshot -> {
                    Log.w(TAG, "Screenshot detected: ${result.reason}")
                }
                is SourceVerificationResult.StockPhoto -> {
                    Log.w(TAG, "Stock photo detected: ${result.reason}")
                }
                is SourceVerificationResult.Suspicious -> {
                    Log.w(TAG, "Suspicious image source: ${result.reason}")
                }
                is SourceVerificationResult.Invalid -> {
                    Log.e(TAG, "Invalid image source: ${result.reason}")
                }
            }

            result
        } catch (e: Exception) {
            Log.e(TAG, "Source verification failed", e)
            SourceVerificationResult.Invalid("Verification error: ${e.message}")
        }
    }

    /**
     * Request device integrity token from Play Integrity API.
     */
    private suspend fun requestDeviceIntegrity(imageHash: String): DeviceIntegrityResult? {
        // Any exception becomes null. Callers treat null the same as a non-Success result.
        return try {
            // Create nonce from image hash (ensures token is bound to this image)
            val nonce = MessageDigest.getInstance("SHA-256").digest(imageHash.toByteArray())

            val result = hardwareAttestationManager.requestDeviceIntegrity(nonce)

            when (result) {
                is DeviceIntegrityResult.Success -> {
                    Log.d(TAG, "Device integrity verified successfully")
                    result
                }
                is DeviceIntegrityResult.Error -> {
                    Log.e(TAG, "Device integrity check failed: ${result.message}")
                    result
                }
                is DeviceIntegrityResult.NotConfigured -> {
                    Log.w(TAG, "Play Integrity not configured")
                    result
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Device integrity request failed", e)
            null
        }
    }

    /**
     * Sign image hash with hardware key.
     */
    private fun signWithHardwareKey(imageHash: String): String? {
        return try {
            // Signs the text of the hash string, not the raw digest bytes it may encode.
            val hashBytes = imageHash.toByteArray()
            val signature = hardwareAttestationManager.signImageHash(hashBytes)

            if (signature != null) {
                // NO_WRAP keeps the Base64 on one line, so the commitment input has no embedded
                // newlines.
                val encoded = Base64.encodeToString(signature, Base64.NO_WRAP)
                Log.d(TAG, "Image hash signed with hardware key")
                encoded
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Hardware signing failed", e)
            null
        }
    }

    /**
     * Creates a cryptographic commitment from the metadata.
     * Uses SHA-256 over the concatenated fields.
     * Includes device integrity and hardware signature for enhanced verification.
     */
    private fun createCommitment(
        metadata: ImageMetadata,
        deviceIntegrity: DeviceIntegrityResult?,
        hardwareSignature: String?
    ): String {
        // Fields are appended in a fixed order, and numbers and the timestamp use their toString
        // form. Any recomputation of the commitment must use the same order and formatting.
        val data = buildString {
            append(metadata.imageHash)
            append(metadata.timestamp)
            metadata.location?.let {
                append(it.latitude)
                append(it.longitude)
            }
            metadata.deviceAttestation?.let { append(it) }

            // Include device integrity token in commitment
            if (deviceIntegrity is DeviceIntegrityResult.Success) {
                append(deviceIntegrity.token)
            }

            // Include hardware signature in commitment
            if (hardwareSignature != null) {
                append(hardwareSignature)
            }
        }

        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(data.toByteArray())
        // Lowercase hex of a 32-byte SHA-256 digest, so the commitment is always 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Signs the commitment using the signing key from the keystore manager.
     */
    private fun signCommitment(commitment: String): String {
        // Unlike the other steps, this one has no try/catch. A keystore or signing failure
        // propagates out of generateProof.
        val privateKey = keystoreManager.getSigningKey()
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(commitment.toByteArray())
        val signatureBytes = signature.sign()
        return signatureBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Generates the proof string.
     *
     * This is a commitment-based proof built from prefixes of the commitment
     * and signature, not a ZK-SNARK or ZK-STARK proof.
     */
    private fun generateZKProof(
        commitment: String,
        signature: String,
        metadata: ImageMetadata
    ): String {
        // The proof binds the commitment and signature together
        return buildString {
            append("zk_proof_v1:")
            // The commitment is always 64 hex characters, so this keeps its first half (16 bytes).
            // The result looks like "zk_proof_v1:<32 hex>:<32 hex>".
            append(commitment.take(32)) // Include partial commitment
            append(":")
            // Keeps the first 32 hex characters (16 bytes) of the encoded signature, whatever the
            // signature's full length.
            append(signature.take(32)) // Include partial signature
        }
    }

    /**
     * Extracts public inputs that verifiers can see.
     * Enhanced with verification status and public key information.
     */
    private fun extractPublicInputs(
        metadata: ImageMetadata,
        sourceVerification: SourceVerificationResult?,
        deviceIntegrity: DeviceIntegrityResult?,
        hardwareSignature: String?
    ): Map<String, Any> {
        return buildMap {
            // Basic metadata
            put("timestamp", metadata.timestamp)
            put("has_location", metadata.location != null)
            put("has_attestation", metadata.deviceAttestation != null)
            put("image_hash", metadata.imageHash)

            // Include hardware signature if available
            put("has_hardware_signature", hardwareSignature != null)

            // Include device integrity status
            put("has_device_integrity", deviceIntegrity is DeviceIntegrityResult.Success)

            // Include source verification status
            when (sourceVerification) {
                is SourceVerificationResult.Valid -> {
                    put("source_verified", true)
                    put("source_confidence", sourceVerification.confidence)
                }
                is SourceVerificationResult.Screenshot -> {
                    put("source_verified", false)
                    put("source_issue", "screenshot")
                }
                is SourceVerificationResult.StockPhoto -> {
                    put("source_verified", false)
                    put("source_issue", "stock_photo")
                }
                is SourceVerificationResult.Suspicious -> {
                    put("source_verified", false)
                    put("source_issue", "suspicious")
                }
                is SourceVerificationResult.Invalid -> {
                    put("source_verified", false)
                    put("source_issue", "invalid")
                }
                // Without a URI, neither source_verified nor source_issue is present.
                null -> {
                    // Source verification not performed
                }
            }

            // Include device integrity token for Play Integrity verification
            if (deviceIntegrity is DeviceIntegrityResult.Success) {
                // Only the first 64 characters of the token go into the public inputs. The full
                // token is hashed into the commitment.
                put("integrity_token", deviceIntegrity.token.take(64)) // Partial token
                put("integrity_timestamp", deviceIntegrity.timestamp)
            }

            // Device public key (for hardware verification)
            val publicKey = hardwareAttestationManager.getPublicKey()
            if (publicKey != null) {
                // At most the first 64 characters of the key are exposed.
                put("device_public_key", publicKey.take(64)) // Partial for verification
            }
        }
    }

    /**
     * Verifies a proof: its commitment, signature and proof are non-empty, it is for the given image
     * hash, and its signature over the commitment checks against the device's signing key.
     */
    suspend fun verifyProof(proof: ZKProof, imageHash: String): Boolean = withContext(Dispatchers.Default) {
        // Verify that the proof contains valid data
        proof.commitment.isNotEmpty() &&
        proof.signature.isNotEmpty() &&
        proof.proof.isNotEmpty() &&
        proof.publicInputs["image_hash"] == imageHash &&
        runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                // Checks against the keystore manager's public key, so only proofs signed with
                // that key's private half can pass. A missing key or any other exception also
                // yields false.
                initVerify(keystoreManager.getPublicKey())
                update(proof.commitment.toByteArray())
                // Decodes the lowercase hex written by signCommitment, two characters per byte. An
                // odd-length or non-hex signature throws here, and runCatching turns that into
                // false.
                verify(proof.signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            }
        }.getOrDefault(false)
    }
}
