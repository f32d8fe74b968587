/*
 * STAND-IN for the hardware keystore (a device that Robolectric does not have): a JCA provider named
 * "AndroidKeyStore" that keeps software EC key pairs under the alias of their KeyGenParameterSpec,
 * each with a certificate that holds its public key. AndroidKeyStorePlugin registers it, on a fresh
 * keystore, before Robolectric creates the Application; the app's own code never does.
 */
package app.rial.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Keeps software EC key pairs in one process-wide map, which Generator fills under the spec's
 * alias and Store reads; install empties the map and registers the provider again.
 */
class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android hardware keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    private class Entry(val privateKey: PrivateKey, val certificate: Certificate, val created: Date)

    /** A certificate that only carries its key's public half. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun verify(key: PublicKey) {
            if (key != this.key) throw SignatureException("Not this certificate's key")
        }
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        /**
         * The chain holds only this KeyCertificate, which is not an X509Certificate, unlike the
         * Android keystore's chain, so a cast to X509Certificate fails here.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>) {
            entries[alias] = Entry(key as PrivateKey, chain.first(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    }

    /** EC key pairs kept under the KeyGenParameterSpec's alias. */
    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("Needs a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val pair = KeyPairGenerator.getInstance("EC").run {
                // Only the spec's curve is used, with P-256 when it names none; its key size,
                // purposes and authentication rules are ignored, unlike the Android keystore,
                // which applies them.
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            entries[spec.keystoreAlias] = Entry(pair.private, KeyCertificate(pair.public), Date())
            return pair
        }
    }

    companion object {
        private val entries = mutableMapOf<String, Entry>()

        /** Registers the provider on an empty keystore, as on a new device. */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }
}

class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStore.install()
}
