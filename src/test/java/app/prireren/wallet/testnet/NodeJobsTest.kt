/*
 * End-to-end tests of the node-facing features. Each test restores the known wallet and acts
 * against a local SepoliaNode that holds 1.5 ETH for ADDRESS and prices gas at 2 gwei. The Phone
 * rule points the app at that node and trusts its certificate. Tests change the node's gasPrice,
 * down set and interval mid-test to cause fee changes, failed submissions and mining. A separate
 * Sepolia client on node.url checks balances on the same node, apart from the UI.
 */
package app.prireren.wallet.testnet

import android.os.Looper
import android.os.SystemClock
import app.prireren.wallet.testnet.stubs.SepoliaNode
import java.math.BigInteger
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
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

/** Jobs 6, 8, 10, 11, 12 and 13 (node setting), against the Sepolia stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class NodeJobsTest {
    /**
     * One gwei is 10^9 wei.
     */
    private val gwei = BigInteger.TEN.pow(9)
    /**
     * With interval at Long.MAX_VALUE, sent payments stay pending until a test sets it to 0.
     */
    private val node = SepoliaNode(mapOf(ADDRESS to Wallet.wei("1.5")), gasPrice = 2.toBigInteger() * gwei, interval = Long.MAX_VALUE)
    @get:Rule val phone = Phone(node)
    /**
     * Its letter case is a valid checksum; lowercasing its first letters makes the app refuse it.
     */
    private val friend = "0xABaBaBaBABabABabAbAbABAbABabababaBaBABaB"
    private val chain = Sepolia(node.url)

    /**
     * Dismisses any leftover notice first, so a refusal from an earlier round cannot satisfy the
     * wait below.
     */
    private fun WalletActivity.review(to: String = friend, amount: String = "0.25") {
        dismissNotice(); tap("Send"); type("Recipient address or payment link", to); type("Amount in test ETH", amount); tap("Review payment")
        // Waits for either the review page with its fee or a notice, because a refused review
        // never reaches the fee.
        settle { shows("Review payment") && !shows("Getting network fee") || notice() != null }
    }

    /**
     * The Activity text shows that the app moved to the activity page after sending.
     */
    private fun WalletActivity.confirm() { tap("Confirm and send"); approve(); settle { texts().contains("Activity") } }

    @Test fun balanceAndRefresh() {
        val app = home()
        // 1.5 ETH shown as $3000.00 means a practice rate of 2000 dollars per ETH.
        assertTrue(app.shows("1.5 test ETH")); assertTrue(app.shows("$3000.00 at the practice rate \u00b7 No cash value"))
        // With the node stopped, the refresh can only fail.
        node.stop(); app.tap("Refresh balance"); app.waitFor("Unavailable")
        assertTrue(app.shows("The Sepolia node could not be reached."))
    }

    @Test fun nodeSetting() {
        val network = RuntimeEnvironment.getApplication().getSharedPreferences("network", 0)
        network.edit().putString("node", "https://localhost:9").commit()
        // The preference is written before home(), so the app starts against the closed port and
        // shows Unavailable.
        val app = home(); assertTrue(app.shows("Unavailable"))
        app.tap("Settings"); app.type("Sepolia node URL", "http://localhost:9"); app.tap("Verify and save node")
        settle { notice() != null }
        assertEquals("Use an HTTPS node URL without embedded credentials.", notice())
        // The http URL is refused and the saved preference is left unchanged.
        assertEquals("https://localhost:9", network.getString("node", null))
        app.type("Sepolia node URL", node.url); app.tap("Verify and save node")
        settle { toast() == "Sepolia node saved" }
        app.tap("Back to wallet"); app.loaded(); assertTrue(app.shows("1.5 test ETH"))
    }

    @Test fun sendReviewAndItsRefusals() {
        val app = home(); app.review()
        assertTrue(app.shows("0.25 test ETH")); assertTrue(app.shows(friend))
        // The fee is 21000 gas × 2 gwei = 42000 gwei = 0.000042 ETH, and the total is 0.25 +
        // 0.000042.
        assertTrue(app.shows("Maximum network fee    0.000042 test ETH")); assertTrue(app.shows("Maximum total    0.250042 test ETH"))
        app.tap("Edit payment")
        assertEquals(friend, app.field("Recipient address or payment link"))
        assertEquals("0.25", app.field("Amount in test ETH"))
        app.tap("Back to wallet")
        // Each entry is (recipient to amount) to message. A lowercase address passes because it
        // carries no checksum. An amount of 1.5 equals the balance, so the fee cannot be covered,
        // while 2 exceeds the balance and gives its own message.
        val refusals = listOf(
            friend.lowercase() to "" to "Enter an amount in test ETH with up to 18 decimal places.",
            friend.replace("0xAB", "0xab") to "1" to "The address checksum is incorrect. Scan or copy it again.",
            ADDRESS to "1" to "Use the recipient\u2019s address. This is your own wallet.",
            friend to "1.5" to "Your test ETH balance cannot cover the amount and its fee.",
            friend to "2" to "Your test ETH balance cannot cover this payment and its fee.",
        )
        refusals.forEach { (input, message) ->
            app.review(input.first, input.second); assertEquals(message, notice()); assertTrue(app.shows("Send test ETH"))
            app.tap("Back to wallet")
        }
    }

    @Test fun confirmSendThenConfirmed() {
        val app = home(); app.review(); app.confirm()
        assertTrue(app.shows("Pending")); assertTrue(app.shows("0.25 test ETH"))
        app.tap("Back to wallet"); app.loaded(); app.review(amount = "0.5"); app.confirm()
        // The activity list is newest first.
        val amounts = app.texts().filter { it.endsWith(" test ETH") }
        assertEquals(listOf("0.5 test ETH", "0.25 test ETH"), amounts)
        // Mined on the node: the 20 s poll turns both Confirmed.
        node.interval = 0
        val looper = shadowOf(Looper.getMainLooper())
        // Waits until the main looper's next scheduled task, the status poll, is due within 20
        // seconds, so idleFor(20 s) below surely runs it.
        settle { looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in 1..20_000 }
        looper.idleFor(Duration.ofSeconds(20)); settle { app.texts().count { it.startsWith("Confirmed") } == 2 }
        assertFalse(app.shows("Pending"))
        // Each payment costs 21000 × 2 gwei; 1.5 − 0.25 − 0.5 = 0.75 ETH, less two fees.
        val fee = 21_000.toBigInteger() * 2.toBigInteger() * gwei
        assertEquals(Wallet.wei("0.75"), chain.balance(friend))
        assertEquals(Wallet.wei("0.75") - fee - fee, chain.balance(ADDRESS))
        app.tap("View transaction")
        // The explorer link carries the 64-hex-digit transaction hash.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.matches(Regex("https://sepolia.etherscan.io/tx/0x[0-9a-f]{64}")))
        app.tap("View address in explorer")
        assertEquals("https://sepolia.etherscan.io/address/$ADDRESS", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun higherFeeGoesBackToReview() {
        val app = home(); app.review()
        // The gas price is raised to 3 gwei between review and confirm. The fee becomes 21000 × 3
        // gwei = 0.000063 ETH, and the unchanged balance shows nothing was sent.
        node.gasPrice = 3.toBigInteger() * gwei; app.tap("Confirm and send"); approve(); settle { notice() != null }
        assertEquals("The fee or pending transaction count changed. Review the updated payment.", notice())
        assertTrue(app.shows("Maximum network fee    0.000063 test ETH"))
        assertEquals(Wallet.wei("1.5"), chain.balance(ADDRESS))
    }

    @Test fun uncertainSubmissionIsRetried() {
        val app = home(); app.review()
        // The node now fails eth_sendRawTransaction, so the app cannot learn whether the payment
        // went out.
        node.down = setOf("eth_sendRawTransaction"); app.confirm(); settle { notice() != null }
        assertEquals("The node did not confirm submission. Check Activity before retrying.", notice())
        assertTrue(app.shows("Submission uncertain"))
        app.tap("Back to wallet"); app.loaded(); app.review()
        assertEquals("A previous payment still needs a status check. Open Activity before sending again.", notice())
        // The retry resends the stored signed payment once the node accepts submissions again.
        node.down = emptySet(); app.tap("Back to wallet"); app.tap("Activity"); app.tap("Retry same signed payment")
        app.waitFor("Pending"); assertFalse(app.shows("Retry same signed payment"))
        node.interval = 0; app.tap("Refresh"); settle { app.shows("Confirmed") }
        assertEquals(Wallet.wei("0.25"), chain.balance(friend))
    }

    @Test fun retryOfAPaymentTheNodeKnowsDoesNotResend() {
        val app = home()
        // The payment is signed and broadcast outside the app, then entered in the ledger as
        // uncertain with its raw bytes. With sending down, the retry can reach Pending only by
        // finding the hash already on the node.
        val quote = chain.quote(ADDRESS, friend, Wallet.wei("0.1")); val signed = Wallet.sign(WORDS, ADDRESS, quote)
        chain.broadcast(signed)
        Ledger(app).save(ADDRESS, Entry(signed.hash, friend, quote.value, 1L, "Submission uncertain", signed.raw))
        node.down = setOf("eth_sendRawTransaction")
        app.tap("Activity"); app.tap("Retry same signed payment"); app.waitFor("Pending")
        assertEquals(null, notice())
    }

    @Test fun sepoliaRefusesWhatItCannotTrust() {
        val quote = chain.quote(ADDRESS, friend, Wallet.wei("0.1")); val signed = Wallet.sign(WORDS, ADDRESS, quote)
        // Runs the call, expects an IllegalStateException and returns its message.
        val refused = { call: () -> Unit -> assertThrows(IllegalStateException::class.java, call).message }
        // An all-zero hash differs from the one the node returns for this payment.
        assertEquals("Unexpected transaction identifier.", refused { chain.broadcast(signed.copy(hash = "0x" + "0".repeat(64))) })
        // The node took it: the same payment again is an error reply, shown without the node's words.
        assertEquals("The node could not complete this request. Check the wallet activity before retrying a payment.",
            refused { chain.broadcast(signed) })
        // A node on chain 1, which the client must refuse as the wrong network.
        val mainnet = SepoliaNode(emptyMap(), BigInteger.ONE, chain = 1)
        // Trusts the second node's certificate; the rule's after() restores the original default.
        HttpsURLConnection.setDefaultSSLSocketFactory(mainnet.client.socketFactory)
        try {
            assertEquals("Wrong network. Choose Ethereum Sepolia.", refused { Sepolia(mainnet.url).balance(ADDRESS) })
        } finally { mainnet.stop() }
    }
}
