/*
 * Tests of the wallet's key storage and locking: creating, refusing, restoring, backing up and
 * unlocking. PhoneKeystore holds keys in memory and SensorPrompt plays the biometric prompt. Tests
 * read PhoneKeystore.secrets to see which keys exist, and a fresh Vault to see what was stored.
 * The last tests drive Vault and Wallet without the UI.
 */
package app.prireren.wallet.testnet

import android.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import app.prireren.wallet.testnet.stubs.PhoneKeystore
import app.prireren.wallet.testnet.stubs.SensorPrompt
import java.time.Duration
import javax.crypto.SecretKeyFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager

/** Jobs 2 to 5, 13 (View paper backup) and 14: the wallet in the phone's keystore, behind the prompt. */
@RunWith(RobolectricTestRunner::class)
class VaultJobsTest {
    @get:Rule val phone = Phone()
    /**
     * A getter, so each read builds a new Vault over the stored state instead of keeping one
     * instance.
     */
    private val vault get() = Vault(RuntimeEnvironment.getApplication())

    @Test fun createShowsTwelveWordsOfTheStoredWallet() {
        val words = launch().get().create()
        assertEquals(12, words.size)
        // The stored address is the one derived from the words shown.
        assertEquals(Wallet.address(words.joinToString(" ")), vault.address)
        // The one key left is bound to the strong biometric that every prompt of the app asks for.
        val key = PhoneKeystore.secrets.values.single()
        // getKeySpec goes through the keystore provider's Factory, which reports the key's
        // generation parameters.
        val info = SecretKeyFactory.getInstance("AES", "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java) as KeyInfo
        assertEquals(KeyProperties.AUTH_BIOMETRIC_STRONG, info.userAuthenticationType)
    }

    @Test fun createRefusedLeavesNoKey() {
        val app = launch().get()
        // Cancelling the prompt leaves the landing page and no key.
        app.tap("Create a test wallet"); settle { SensorPrompt.showing }; SensorPrompt.cancel(); settle()
        assertTrue(app.shows("Create a test wallet")); assertTrue(PhoneKeystore.secrets.isEmpty())

        // Without secure hardware, creation is refused with a notice and no key remains.
        PhoneKeystore.secureHardware = false
        app.tap("Create a test wallet"); settle { notice() != null }
        assertEquals("This device does not provide the required hardware-backed key storage.", notice())
        assertTrue(app.shows("Create a test wallet")); assertTrue(PhoneKeystore.secrets.isEmpty())
    }

    @Test fun createWithoutStrongBiometric() {
        val app = launch().get()
        val manager = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // Robolectric's shadow answers canAuthenticate with a nonzero authenticator type as it is.
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        app.tap("Create a test wallet")
        // The positive button of the enrolment dialog opens the biometric enrolment settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(app).nextStartedActivity.action)
        // With no enrolment to offer, creation is refused outright and no prompt appears.
        manager.setAuthenticatorType(0); manager.setCanAuthenticate(false)
        app.tap("Create a test wallet")
        assertEquals("This alpha requires an available strong biometric and hardware-backed Android Keystore.", notice())
        assertFalse(SensorPrompt.showing)
    }

    @Test fun paperBackupCheck() {
        val app = launch().get(); val words = app.create()
        app.tap("Check my backup")
        val asked = app.texts().mapNotNull { Regex("Word (\\d+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }
        assertEquals(3, asked.size)
        // Only the first asked word is wrong, and that alone fails the check.
        asked.forEachIndexed { i, n -> app.type("Word $n", if (i == 0) "wrong" else words[n - 1]) }
        app.tap("Verify backup")
        assertEquals("One or more words differ. Check the numbered positions on your paper.", notice())
        assertTrue(app.shows("Check your paper")); assertFalse(vault.backedUp)
        // Answers pass with spaces around them and in upper case.
        asked.forEach { app.type("Word $it", "  " + words[it - 1].uppercase() + " ") }
        app.tap("Verify backup")
        assertTrue(app.shows("SEPOLIA BALANCE")); assertEquals("Paper backup verified", toast())
        assertFalse(app.shows("Verify paper backup"))
        // Showing the paper backup again needs an approved prompt.
        app.tap("Settings"); app.tap("View paper backup"); approve()
        app.tap("Check my backup"); app.tap("See words again")
        // Words are numbered with two digits and four spaces, from 01 to 12.
        assertTrue(app.shows("01    " + words[0])); assertTrue(app.shows("12    " + words[11]))
    }

    @Test fun unlockAfterLock() {
        val app = home()
        app.tap("Lock wallet")
        assertTrue(app.shows("Your wallet")); assertTrue(app.shows("Unlock wallet"))
        app.tap("Unlock wallet"); settle { SensorPrompt.showing }; SensorPrompt.cancel(); settle()
        assertTrue(app.shows("Unlock wallet"))
        app.tap("Unlock wallet"); approve()
        assertTrue(app.shows("SEPOLIA BALANCE"))
    }

    @Test fun restoreFromPaper() {
        val app = launch().get()
        // Upper case and runs of spaces and newlines are normalised before the words are checked.
        app.restore("  " + WORDS.uppercase().replace(" ", "   \n ") + " ")
        app.waitFor("SEPOLIA BALANCE")
        // A restored wallet is not asked to verify its paper backup.
        assertEquals(ADDRESS, vault.address); assertFalse(app.shows("Verify paper backup"))
        app.tap("Lock wallet")
        // Eleven words, then another wallet's valid words: refused before any prompt.
        val refusals = listOf(WORDS.substringAfter(" ") to "Check the spelling and order of all 12 test-wallet words.",
            "legal winner thank year wave sausage worth useful legal winner thank yellow" to
                "These words open a different address. Use this wallet\u2019s original backup.")
        refusals.forEach { (words, message) ->
            app.tap("Restore from paper"); app.type("Recovery words", words); app.tap("Restore on this phone")
            settle { notice() == message }
            assertTrue(app.shows("Restore on this phone")); assertFalse(SensorPrompt.showing)
            app.tap("Back")
        }
        app.tap("Unlock wallet"); approve()
        assertTrue(app.shows("SEPOLIA BALANCE")); assertEquals(ADDRESS, vault.address)
    }

    @Test fun everyWayOfLocking() {
        // The controller is kept so that the lifecycle can be driven by hand.
        val controller = launch(); val app = controller.get(); app.restore(); app.waitFor("SEPOLIA BALANCE")
        val unlock = { app.tap("Unlock wallet"); approve(); assertTrue(app.shows("SEPOLIA BALANCE")) }
        val locks = listOf<() -> Unit>(
            { app.tap("Lock wallet") },
            { app.tap("Settings"); app.tap("Lock wallet") },
            { @Suppress("DEPRECATION") app.onBackPressed(); settle() },
            { controller.pause().stop(); controller.restart().start().resume(); settle() },
            { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); settle() },
        )
        // Each unlock returns to home, so every lock starts from the same place.
        locks.forEach { lock -> lock(); assertTrue(app.shows("Unlock wallet")); unlock() }
    }

    @Test fun vaultKeepsOneWalletAndItsWords() {
        // newEncryption gives an alias and a cipher, and save stores the words encrypted under
        // them.
        val enrollment = vault.newEncryption()
        vault.save(enrollment.alias, enrollment.cipher, WORDS, ADDRESS, restored = true)
        assertEquals(WORDS, vault.words(vault.decryptor()))
        val other = vault.newEncryption()
        // Saving a different address is refused while a wallet is stored, and the first address
        // stays.
        assertThrows(IllegalArgumentException::class.java) {
            vault.save(other.alias, other.cipher, WORDS, "0x" + "1".repeat(40), restored = true)
        }
        assertEquals(ADDRESS, vault.address)
    }

    @Test fun canonicalWordsRule() {
        // Whitespace is trimmed and collapsed and case is lowered. Refused are an empty phrase, a
        // phrase whose last word is changed so it no longer checks, and 13 words.
        assertEquals(WORDS, Wallet.canonicalWords("\tAbandon " + WORDS.substringAfter(" ").uppercase() + "\n"))
        listOf("", WORDS.replace("about", "abandon"), "$WORDS about").forEach {
            assertThrows(IllegalArgumentException::class.java) { Wallet.canonicalWords(it) }
        }
    }
}
