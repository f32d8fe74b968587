/*
 * Process-wide holder that builds a keystore manager, API client and proof generator from one
 * config and hands them out. initialize must run before any getter, since each getter throws
 * IllegalStateException while its field is null. Calling initialize again replaces every component
 * with ones built from the new config.
 */
package app.rial.sdk

import android.content.Context
import app.rial.sdk.api.RialApiClient
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.crypto.ProofGenerator
import app.rial.sdk.keystore.KeystoreManager

object RialSDK {
    private var configValue: RialConfig? = null
    private var keystoreManagerValue: KeystoreManager? = null
    private var apiClientValue: RialApiClient? = null
    private var proofGeneratorValue: ProofGenerator? = null

    fun initialize(context: Context, config: RialConfig) {
        configValue = config
        keystoreManagerValue = KeystoreManager(context)
        apiClientValue = RialApiClient(config)
        // Reuses the keystore manager created just above, and passes cloudProjectNumber to both
        // the generator and its attestation manager.
        proofGeneratorValue = ProofGenerator(
            context,
            keystoreManagerValue!!,
            HardwareAttestationManager(context, config.cloudProjectNumber),
            config.cloudProjectNumber
        )
    }

    val config: RialConfig
        get() = configValue ?: throw IllegalStateException("RialSDK not initialized. Call initialize() first.")

    val keystoreManager: KeystoreManager
        get() = keystoreManagerValue ?: throw IllegalStateException("RialSDK not initialized.")

    val apiClient: RialApiClient
        get() = apiClientValue ?: throw IllegalStateException("RialSDK not initialized.")

    val proofGenerator: ProofGenerator
        get() = proofGeneratorValue ?: throw IllegalStateException("RialSDK not initialized.")

    /**
     * Tests only the config field, which initialize assigns first.
     */
    val isInitialized: Boolean
        get() = configValue != null
}
