// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a java.security.Provider of that
// name whose RSA KeyPairGenerator makes real RSA pairs in software, kept by alias, and whose KeyStore
// gives them back as a KeyStore.PrivateKeyEntry. Only what PrefDataStore calls is here.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software stand-in for the AndroidKeyStore") {
    init {
        put("KeyPairGenerator.RSA", KeyGen::class.java.name)
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    companion object {
        /**
         * Keys live only in this JVM-wide map, so they vanish when the process ends and outlast
         * removeProvider, whereas the device keystore keeps them across runs.
         */
        private val entries = HashMap<String, KeyStore.PrivateKeyEntry>()
    }

    class KeyGen : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?): Unit = unsupported()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("RSA").run {
                initialize(spec.algorithmParameterSpec)
                generateKeyPair()
            }
            // The private key is an ordinary software key usable with any padding or purpose,
            // while a device key is limited to what the spec allows.
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    // The minimal certificate that carries the public key
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("AndroidKeyStore") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?): Unit = unsupported()
        override fun verify(key: PublicKey?, sigProvider: String?): Unit = unsupported()
        override fun toString(): String = "Certificate of $key"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String?, password: CharArray?): Key = unsupported()
        override fun engineGetCertificateChain(alias: String?): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String?): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String?): Date = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?): Unit = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?): Unit = unsupported()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?): Unit = unsupported()
        override fun engineDeleteEntry(alias: String?): Unit = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        /**
         * containsAlias, aliases and deleteEntry throw here, though the device keystore answers
         * them.
         */
        override fun engineContainsAlias(alias: String?): Boolean = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String?): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String?): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate?): String = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unsupported()
    }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException("not in this stand-in")
