package app.rial.sdk.attestation

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Signs image hashes with a hardware-backed EC key in the Android Keystore (StrongBox where the
 * device has it) and requests Play Integrity tokens when a cloud project number is configured.
 */
class HardwareAttestationManager(
    private val context: Context,
    private val cloudProjectNumber: Long?
) {
    companion object {
        private const val KEY_ALIAS = "rial_hardware_key"
    }

    /**
     * Loaded on first use. load(null) must run before the AndroidKeyStore can be queried.
     */
    private val keyStore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    /**
     * Creates the signing key when it is missing.
     */
    fun initialize(): AttestationResult = try {
        ensureKey()
        AttestationResult.Success("Hardware key ready (StrongBox: ${hasStrongBox()})")
    } catch (e: Exception) {
        // Falls back to the class name, so a Failure always has a non-null text.
        AttestationResult.Failure(e.message ?: e.javaClass.simpleName)
    }

    fun hasStrongBox(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)

    /**
     * Requests a Play Integrity token bound to the nonce; NotConfigured without a cloud project.
     */
    suspend fun requestDeviceIntegrity(nonce: ByteArray): DeviceIntegrityResult {
        // Without a project number, Play Integrity is never contacted.
        val projectNumber = cloudProjectNumber ?: return DeviceIntegrityResult.NotConfigured
        // The nonce is sent as URL-safe Base64 on one line without padding.
        val request = IntegrityTokenRequest.builder()
            .setNonce(Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            .setCloudProjectNumber(projectNumber)
            .build()
        // Both listeners resume the coroutine, so a failed request returns Error instead of
        // throwing.
        return suspendCancellableCoroutine { continuation ->
            IntegrityManagerFactory.create(context).requestIntegrityToken(request)
                .addOnSuccessListener { continuation.resume(DeviceIntegrityResult.Success(it.token(), System.currentTimeMillis())) }
                .addOnFailureListener { continuation.resume(DeviceIntegrityResult.Error(it.message ?: "Integrity request failed")) }
        }
    }

    /**
     * SHA256withECDSA signature of the hash with the hardware key; null on failure.
     */
    fun signImageHash(hash: ByteArray): ByteArray? = try {
        // Signing creates the key when it is missing, so calling initialize first is not required.
        ensureKey()
        Signature.getInstance("SHA256withECDSA").run {
            initSign(keyStore.getKey(KEY_ALIAS, null) as PrivateKey)
            update(hash)
            sign()
        }
    } catch (e: Exception) {
        // Every failure gives null, so the caller cannot tell a missing key from any other error.
        null
    }

    fun getPublicKey(): String? = try {
        // The X.509-encoded public key as one Base64 line. This is null while no key exists,
        // because this method never creates one.
        keyStore.getCertificate(KEY_ALIAS)?.publicKey?.let { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
    } catch (e: Exception) {
        null
    }

    private fun ensureKey() {
        // An existing key is reused as it is, even if StrongBox support has changed since it was
        // made.
        if (keyStore.containsAlias(KEY_ALIAS)) return
        // The key allows only SHA-256, which matches the SHA256withECDSA signing in signImageHash.
        // StrongBox is asked for only when the device reports the feature.
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(hasStrongBox())
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(spec)
            generateKeyPair()
        }
    }
}
