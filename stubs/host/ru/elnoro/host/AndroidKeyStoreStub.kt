// Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric lacks: a JCA provider
// whose KeyStore keeps keys by alias in memory and whose AES KeyGenerator makes a software key of
// the KeyGenParameterSpec's size under its alias. MasterKey and EncryptedSharedPreferences run on it.
package ru.elnoro.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    /**
     * Keys exist only in this JVM's memory, shared by every Store and Generator. Unlike the device
     * keystore, nothing persists past the process.
     */
    private val storedKeys = HashMap<String, Key>()

    private class LazyService(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Service(provider, type, algorithm, make.javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    }

    init {
        putService(LazyService(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(LazyService(this, "KeyGenerator", "AES") { Generator() })
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = storedKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            storedKeys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { storedKeys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)
        override fun engineSize() = storedKeys.size
        override fun engineIsKeyEntry(alias: String) = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            // Only the spec's size and alias are used, and its purposes, modes, paddings and
            // authentication rules are ignored. Unlike keystore keys, the result is an ordinary
            // exportable AES key.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            storedKeys[spec.keystoreAlias] = key
            return key
        }
    }
}
