/*
 * Test harness shared by the Robolectric tests. A JUnit rule sets up the keystore provider, the
 * TLS trust and the node preference around each test, and top-level helpers drive WalletActivity
 * the way a user would. Every helper that acts ends by calling settle, which runs the main looper
 * and polls until a condition holds, so a test can assert straight after an action. Views are
 * found by walking the decor view tree: buttons by exact label and inputs by content description.
 * Phone must run as a rule before launch, so that the app reads the node URL written in before().
 */
package app.prireren.wallet.testnet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.prireren.wallet.testnet.stubs.PhoneKeystore
import app.prireren.wallet.testnet.stubs.SensorPrompt
import app.prireren.wallet.testnet.stubs.SepoliaNode
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The phone's part: its keystore is installed for each test and emptied after it, it trusts the
 * [node] stand-in, and the node setting points at that node, or at a closed port on this machine.
 */
class Phone(private val node: SepoliaNode? = null) : ExternalResource() {
    /**
     * Captured at construction, before before() replaces it, so that after() can put the JVM-wide
     * default back; without it a node's socket factory would carry into later tests.
     */
    private val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()

    override fun before() {
        Security.addProvider(PhoneKeystore)
        node?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it.client.socketFactory) }
        // With no node, the URL points at a closed local port, so every node call fails and home
        // shows its unavailable state.
        val url = node?.url ?: "https://localhost:9"
        // commit() writes synchronously, so the preference is in place before the activity
        // launches and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("network", 0).edit().putString("node", url).commit()
    }

    override fun after() {
        // Resetting secureHardware undoes tests that turned it off, and clearing secrets means
        // each test starts with no wallet key.
        Security.removeProvider(PhoneKeystore.name); PhoneKeystore.secrets.clear(); PhoneKeystore.secureHardware = true
        node?.stop(); HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
    }
}

/** Known test words, and the address they derive. */
const val WORDS = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
const val ADDRESS = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"

/** Starts the app from its launcher intent, as the phone does. */
fun launch(): ActivityController<WalletActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
    // setup() drives the activity through create, start and resume; settle then lets its first
    // queued work run.
    return Robolectric.buildActivity(WalletActivity::class.java, intent).setup().also { settle() }
}

/** Runs the main looper until the condition holds, giving the app's worker thread time to answer. */
fun settle(condition: () -> Boolean = { true }) {
    // The deadline is 15 seconds, and the loop always checks the condition at least once.
    val end = System.currentTimeMillis() + 15_000
    do {
        // idle() runs the tasks queued on the main looper, and the sleep gives the app's worker
        // thread time to post its answer.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("The app did not get there in time")
}

/**
 * Depth-first with each parent before its children, so the list follows on-screen tree order;
 * StartTest relies on that order for its images.
 */
fun WalletActivity.views(root: View = window.decorView): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/**
 * EditText extends TextView, so it is filtered out to keep typed values out of what the screen
 * shows.
 */
fun WalletActivity.texts(): List<String> = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

/**
 * A substring match, so shows("Pending") also holds for a longer line that contains it.
 */
fun WalletActivity.shows(text: String) = texts().any { it.contains(text) }

fun WalletActivity.waitFor(text: String) = settle { shows(text) }

fun WalletActivity.tap(label: String) {
    // first throws if no button has exactly this label, which fails the test at the tap rather
    // than later.
    views().filterIsInstance<Button>().first { it.text == label }.performClick(); settle()
}

/**
 * Inputs are matched by contentDescription, not by hint or current text.
 */
private fun WalletActivity.input(label: String) = views().filterIsInstance<EditText>().first { it.contentDescription == label }

fun WalletActivity.type(label: String, value: String) = input(label).setText(value)

fun WalletActivity.field(label: String) = input(label).text.toString()

/** The message of the notice on screen, if any. */
fun notice(): String? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

fun dismissNotice() { ShadowAlertDialog.getLatestAlertDialog()?.dismiss(); settle() }

/**
 * Gives the text of the latest toast shown in this test, even if it is no longer on screen.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The biometric prompt shows; the user approves it. */
fun approve() { settle { SensorPrompt.showing }; SensorPrompt.approve(); settle() }

/** Creates a wallet from the landing page and returns its 12 words. */
fun WalletActivity.create(): List<String> {
    tap("Create a test wallet"); approve(); waitFor("Write down your 12 words")
    // Each word line is two digits, four spaces, then the word, so "01    abandon" yields
    // "abandon". mapNotNull keeps screen order and drops every other text.
    return texts().mapNotNull { Regex("\\d\\d {4}(\\S+)").matchEntire(it)?.groupValues?.get(1) }
}

/** Home has finished asking the node for the balance. */
fun WalletActivity.loaded() = settle { shows("SEPOLIA BALANCE") && !shows("Loading\u2026") }

/** Starts the app and restores the known wallet: its home page, balance loaded. */
fun home(): WalletActivity = launch().get().apply { restore(); loaded() }

/** Restores the wallet of [words] from the landing page. */
fun WalletActivity.restore(words: String = WORDS) {
    // Ends at the prompt approval; callers wait for home themselves, as home() does with loaded().
    tap("Restore from paper"); type("Recovery words", words); tap("Restore on this phone"); approve()
}
