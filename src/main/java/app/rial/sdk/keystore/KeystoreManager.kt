/*
 * Creates two EC key pairs in the Android Keystore on first construction, one for signing and one
 * whose certificate chain carries attestation data, then reads them back by alias. The keyStore
 * property is initialised before the init block runs, so the alias checks see keys that already
 * exist on the device and reuse them instead of generating new ones. Callers can get the signing
 * private key, its public key, a text attestation derived from that public key, and the
 * attestation key's certificate chain.
 */
package app.rial.sdk.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate

class KeystoreManager(private val context: Context) {
    
    companion object {
        private const val KEY_ALIAS = "rial_signing_key"
        private const val ATTESTATION_ALIAS = "rial_attestation_key"
        private const val ATTESTATION_CHALLENGE = "rial_device_attestation"
    }
    
    /**
     * The keystore must be loaded before any alias lookup. The null argument is used because
     * AndroidKeyStore is loaded without a stream.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }
    
    init {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            generateSigningKey()
        }
        if (!keyStore.containsAlias(ATTESTATION_ALIAS)) {
            generateAttestationKey()
        }
    }
    
    fun getSigningKey(): PrivateKey {
        // If the alias has no key, getKey returns null and the cast to PrivateKey then throws.
        return keyStore.getKey(KEY_ALIAS, null) as PrivateKey
    }
    
    fun getPublicKey(): PublicKey {
        return keyStore.getCertificate(KEY_ALIAS).publicKey
    }
    
    fun generateAttestation(): String {
        // Attestation string built from the first 64 hex chars of the encoded public key
        val publicKey = getPublicKey()
        val encodedPublicKey = publicKey.encoded
        
        // Each byte becomes two hex digits, so take(64) keeps only the first 32 bytes of the
        // encoded key. The result is a fixed prefix, those 64 hex characters and a fixed suffix,
        // with no signature over anything.
        return "attestation_v1:" +
                encodedPublicKey.joinToString("") { "%02x".format(it) }.take(64) +
                ":android:hardware_backed"
    }
    
    private fun generateSigningKey() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).apply {
            setDigests(KeyProperties.DIGEST_SHA256)
            setUserAuthenticationRequired(false)
            // Keeps the key usable after a new biometric is enrolled, instead of invalidating it.
            setInvalidatedByBiometricEnrollment(false)
            setAttestationChallenge(ATTESTATION_CHALLENGE.toByteArray())
        }.build()
        
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
    }
    
    private fun generateAttestationKey() {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        
        val spec = KeyGenParameterSpec.Builder(
            ATTESTATION_ALIAS,
            KeyProperties.PURPOSE_SIGN
        ).apply {
            setDigests(KeyProperties.DIGEST_SHA256)
            setUserAuthenticationRequired(false)
            // The challenge gives this key's certificate chain its hardware attestation record.
            setAttestationChallenge(ATTESTATION_CHALLENGE.toByteArray())
        }.build()
        
        keyPairGenerator.initialize(spec)
        keyPairGenerator.generateKeyPair()
    }
    
    fun getAttestationCertificateChain(): Array<Certificate> {
        // If no chain is stored under the alias, the single certificate is wrapped in a
        // one-element array.
        return keyStore.getCertificateChain(ATTESTATION_ALIAS) ?: 
               arrayOf(keyStore.getCertificate(ATTESTATION_ALIAS))
    }
}
