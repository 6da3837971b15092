/*
 * Keeps the wallet words encrypted under an AES-GCM key in the Android Keystore, with the key
 * alias, IV, ciphertext, address and backup flag stored in private SharedPreferences. Writing
 * follows a fixed order: newEncryption creates a fresh key and encrypt cipher, the cipher is
 * authorized by strong biometrics, and then save encrypts the words, commits them and deletes the
 * key it replaced. Reading follows a second path: decryptor builds a decrypt cipher from the
 * stored alias and IV, and after authorization, words decrypts the stored ciphertext. discard
 * removes unused keys but skips the alias currently saved.
 */
package app.prireren.wallet.testnet

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

class Vault(context: Context) {
    private val data: SharedPreferences = context.getSharedPreferences("device_vault", Context.MODE_PRIVATE)

    /**
     * The Android Keystore must be loaded with null before its entries can be read or deleted.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val address: String? get() = data.getString("address", null)
    val backedUp: Boolean get() = data.getBoolean("backed_up", false)

    fun markBackedUp() {
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception.
        if (!data.edit().putBoolean("backed_up", true).commit()) {
            throw IllegalStateException("Could not save the backup check.")
        }
    }

    fun newEncryption(): Enrollment {
        // Each enrollment gets a fresh random alias, so the key in use is not replaced until save
        // has committed the new alias.
        val alias = "prireren.sepolia.${UUID.randomUUID()}"
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // With timeout 0, each cipher operation needs its own strong-biometric authorization, and
        // new biometric enrollment invalidates the key.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
                )
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        val key = generator.generateKey()
        try {
            // The key must report that it lives in secure hardware. Otherwise the catch below
            // deletes it.
            val insideSecureHardware = (SecretKeyFactory.getInstance(
                key.algorithm,
                "AndroidKeyStore"
            )
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo)
                .isInsideSecureHardware
            if (!insideSecureHardware) {
                throw IllegalStateException(
                    "This device does not provide the required hardware-backed key storage."
                )
            }
            // The cipher is initialized for encryption without an IV, so the Keystore chooses one.
            // save later reads it from authorized.iv.
            return Enrollment(alias, Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key)
            })
        } catch (error: Exception) {
            // Any failure after key generation deletes the new key, so abandoned keys do not pile
            // up in the Keystore.
            discard(alias)
            throw error
        }
    }

    fun discard(alias: String) {
        // The saved alias is never deleted here. Deletion errors are ignored.
        if (alias != data.getString("alias", null)) runCatching { store().deleteEntry(alias) }
    }

    fun save(
        alias: String,
        authorized: Cipher,
        words: String,
        address: String,
        restored: Boolean,
    ) {
        // A first save, with no address stored, is allowed. After that, only words for the same
        // address may replace the stored ones.
        if (this.address != null && this.address != address) {
            throw IllegalArgumentException("These words open a different wallet. Check your paper backup.")
        }
        val plain = words.toByteArray(Charsets.UTF_8)
        val encrypted = try {
            authorized.doFinal(plain)
        } finally {
            // The plaintext bytes are zeroed even if doFinal throws.
            plain.fill(0)
        }
        // The old alias is read before it is overwritten, so its key is deleted only after the
        // commit succeeds. If the commit fails, the old key stays usable.
        val previous = data.getString("alias", null)
        val saved = data.edit()
            .putString("alias", alias)
            .putString("address", address)
            .putString("iv", Base64.encodeToString(authorized.iv, Base64.NO_WRAP))
            .putString("cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putBoolean("backed_up", restored)
            .commit()
        if (!saved) {
            throw IllegalStateException("Could not save the wallet on this phone.")
        }
        // If the previous alias equals the new one, discard skips it because it is now the saved
        // alias.
        previous?.let { discard(it) }
    }

    fun decryptor(): Cipher {
        val alias = data.getString("alias", null)
            ?: throw IllegalStateException("Use your paper backup to restore this wallet.")
        // A missing alias and a missing key give different messages, but both send the user back
        // to the paper backup.
        val key = store().getKey(alias, null) as? SecretKey
            ?: throw IllegalStateException("Restore from paper to set up this device again.")
        val iv = Base64.decode(data.getString("iv", ""), Base64.NO_WRAP)
        // Decryption uses a 128-bit GCM tag and the IV saved by save, so a changed ciphertext
        // makes doFinal throw instead of returning altered words.
        return Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
    }

    fun words(authorized: Cipher): String {
        val plain = authorized.doFinal(Base64.decode(data.getString("cipher", ""), Base64.NO_WRAP))
        return try {
            String(plain, Charsets.UTF_8)
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Pairs a new key's alias with its encrypt cipher. The alias should end up either passed to
     * save or passed to discard.
     */
    data class Enrollment(val alias: String, val cipher: Cipher)
}
