/*
 * Checks Wallet's amount parsing and formatting and Ledger's history rules directly, without the
 * UI.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: amounts, the payment history, and what counts as a recipient. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun amounts() {
        assertEquals(BigInteger("1500000000000000000"), Wallet.wei(" 1.5 "))
        assertEquals(BigInteger.ONE, Wallet.wei("0.000000000000000001"))
        // Rejected inputs are empty, zero, negative, a leading zero, a bare dot at either end, an
        // exponent, 19 decimals (below one wei) and 10^18 whole ETH.
        listOf("", "0", "0.000", "-1", "01", "1.", ".5", "1e3", "0.0000000000000000001", "1000000000000000000").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { Wallet.wei(it) }
        }
        assertEquals("1.5", Wallet.eth(BigInteger("1500000000000000000")))
        assertEquals("0.000000000000000001", Wallet.eth(BigInteger.ONE))
        assertEquals("100", Wallet.eth(Wallet.wei("100")))
    }

    @Test fun historyKeepsFinalStatesAndNewestFirst() {
        val ledger = Ledger(RuntimeEnvironment.getApplication())
        val old = Entry("0x01", ADDRESS, BigInteger.ONE, 1_000, "Confirmed", "")
        val new = Entry("0x02", ADDRESS, BigInteger.TEN, 2_000, "Submission uncertain", "0xf8")
        ledger.save(ADDRESS, old); ledger.save(ADDRESS, new)
        // Confirmed and Failed are final: the later Pending saves leave them and their times
        // unchanged. The list is newest first by time, 2000 before 1000.
        ledger.save(ADDRESS, old.copy(state = "Pending", time = 3_000))
        ledger.save(ADDRESS, new.copy(state = "Failed", raw = ""))
        ledger.save(ADDRESS, new.copy(state = "Pending"))
        assertEquals(listOf(new.copy(state = "Failed", raw = ""), old), ledger.entries(ADDRESS))
        // An address with no saved history gives an empty list.
        assertEquals(emptyList<Entry>(), ledger.entries("0x" + "0".repeat(40)))
    }
}
