// Stand-in for the phone's Android Keystore (a device part, not rebuilt): a java.security.Provider
// named "AndroidKeyStore" with only what Vault calls. Keys stay in memory by alias; the encryption
// itself is the JDK's AES/GCM. The host installs it, as a phone's platform installs its own.
package app.prireren.wallet.testnet.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

object PhoneKeystore : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    val secrets = ConcurrentHashMap<String, SecretKey>()
    private val specs = ConcurrentHashMap<String, KeyGenParameterSpec>()
    /** A phone with a secure element answers true; a test may make it answer otherwise. */
    @Volatile var secureHardware = true

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
        put("SecretKeyFactory.AES", Factory::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns a plain SecretKeySpec whose bytes are readable and usable by any JDK Cipher
         * without user authentication. Real Android Keystore keys are not exportable, as
         * getEncoded gives null, and refuse use until the required authentication.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias); specs.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(secrets.keys.toList())
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key is refused here, while the real Android Keystore accepts imported keys
         * given a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec; random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec) { "A KeyGenParameterSpec is required" }
            val size = if (params.keySize > 0) params.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), KeyProperties.KEY_ALGORITHM_AES)
            specs[params.keystoreAlias] = params; secrets[params.keystoreAlias] = key
            return key
        }
    }

    class Factory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            val alias = secrets.entries.first { it.value === key }.key
            val spec = specs.getValue(alias)
            val level = if (secureHardware) KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT else KeyProperties.SECURITY_LEVEL_SOFTWARE
            return KeyInfo(alias, secureHardware, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8, null, null, null,
                spec.purposes, spec.blockModes, spec.encryptionPaddings, spec.signaturePaddings,
                if (spec.isDigestsSpecified) spec.digests else arrayOf(),
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
                secureHardware, false, spec.isInvalidatedByBiometricEnrollment, false, false, false, level, -1)
        }
        override fun engineGenerateSecret(keySpec: KeySpec): SecretKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey): SecretKey = key
    }
}
