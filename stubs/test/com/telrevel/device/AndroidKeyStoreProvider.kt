/*
 * STAND-IN for the device's Android Keystore: a JCA provider named AndroidKeyStore. Its RSA
 * KeyPairGenerator takes a KeyGenParameterSpec, generates a real key pair of the asked size and
 * keeps it under the spec's alias; its KeyStore (load(null)) gives that private key back from
 * getKey and its public key through getCertificate. Keys live as long as the process. It offers no
 * KeyFactory, so key-security queries fail as they would without KeyInfo.
 */
package com.telrevel.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Gatekeeper host stand-in for the Android Keystore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", KeyStoreSpiImpl::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreSpiImpl()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", GeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = GeneratorSpi()
        })
    }

    companion object {
        private val keys = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())

        /** Registers the provider once per process, as the device does at boot. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    /** Carries only the public key, which is all the app reads from it. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString(): String = "AndroidKeyStore certificate for ${key.algorithm}"
        override fun getPublicKey(): PublicKey = key
    }

    private class GeneratorSpi : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val request = checkNotNull(spec) { "not initialized" }
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply {
                initialize(if (request.keySize > 0) request.keySize else 2048)
            }.generateKeyPair()
            keys[request.keystoreAlias] = pair
            return pair
        }
    }

    private class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.public?.let(::KeyCertificate)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
