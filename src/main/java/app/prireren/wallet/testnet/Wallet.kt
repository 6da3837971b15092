/*
 * Generates and checks 12-word recovery phrases, derives one key from a phrase, and signs ether
 * transfers with it. Callers pass a phrase through canonicalWords first; address and sign then
 * re-derive the key from those words each time and keep no key between calls. recipient turns a
 * typed address, an ethereum: QR string or an https payment link into one checksummed address.
 * wei, eth and dollars convert between decimal text and integer wei.
 */
package app.prireren.wallet.testnet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.URI
import java.security.SecureRandom
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Bip32ECKeyPair.HARDENED_BIT
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

const val CHAIN_ID = 11155111L

const val ETH_PATH = "m/44'/60'/0'/0/0"

const val SITE = "https://links.example"

// Hardened indices of m/44'/60'/0'/0/0 (top bit set).
internal val path = intArrayOf(44 or HARDENED_BIT, 60 or HARDENED_BIT, 0 or HARDENED_BIT, 0, 0)

internal val addressPattern = Regex("0x[0-9a-fA-F]{40}")

object Wallet {
    // Sixteen random bytes give a 12-word phrase, and the entropy is zeroed in finally even if
    // generation throws.
    fun create(): String {
        val entropy = ByteArray(16)
        SecureRandom().nextBytes(entropy)
        try {
            return MnemonicUtils.generateMnemonic(entropy)
        } finally {
            entropy.fill(0)
        }
    }

    fun canonicalWords(value: String): String {
        // Trims, lowercases and collapses every whitespace run to one space, so "  Abandon\n
        // ability " becomes "abandon ability".
        val words = value.trim().lowercase().split(Regex("\\s+")).joinToString(" ")
        require(words.split(" ").size == 12 && MnemonicUtils.validateMnemonic(words)) {
            "Check the spelling and order of all 12 test-wallet words."
        }
        return words
    }

    // Uses an empty passphrase and derives along path; the seed is wiped in finally even when
    // derivation fails.
    private fun credentials(words: String): Credentials {
        val seed = MnemonicUtils.generateSeed(words, "")
        try {
            val master = Bip32ECKeyPair.generateKeyPair(seed)
            return Credentials.create(Bip32ECKeyPair.deriveKeyPair(master, path))
        } finally {
            seed.fill(0)
        }
    }

    fun address(words: String): String = Keys.toChecksumAddress(credentials(words).address)

    fun recipient(input: String): String {
        var value = input.trim()
        when {
            value.startsWith("ethereum:") -> {
                // Only the exact form address@chain is accepted, and the chain is compared as
                // text, so extra parameters or a leading zero are rejected.
                val match = Regex("ethereum:(0x[0-9a-fA-F]{40})@(\\d+)").matchEntire(value)
                require(match != null && match.groupValues[2] == CHAIN_ID.toString()) {
                    "Use a Sepolia receiving QR."
                }
                value = match.groupValues[1]
            }
            value.startsWith("https://") -> {
                val url = URI(value)
                val site = URI(SITE)
                // Only scheme and raw authority (host and port) must match SITE; path and query
                // are not checked.
                require(url.scheme == "https" && url.rawAuthority == site.rawAuthority) {
                    "Use a Prireren Sepolia payment link."
                }
                // The fragment must hold exactly two key=value pairs with one chain pair equal to
                // CHAIN_ID; a missing pay pair leaves an empty value, which the address check
                // below rejects.
                val parts = (url.rawFragment ?: "").split("&").map { it.split("=", limit = 2) }
                require(parts.size == 2 && parts.count { it.size == 2 && it[0] == "chain" && it[1] == CHAIN_ID.toString() } == 1) {
                    "This request must specify Sepolia."
                }
                value = parts.singleOrNull { it.size == 2 && it[0] == "pay" }?.getOrNull(1).orEmpty()
            }
        }
        require(addressPattern.matches(value) && BigInteger(value.drop(2), 16).signum() != 0) {
            "Enter a valid, nonzero Ethereum address."
        }
        val checksum = Keys.toChecksumAddress(value.lowercase())
        val body = value.drop(2)
        // All-lowercase or all-uppercase hex skips the checksum test, but mixed case must equal
        // the checksummed form exactly.
        require(body == body.lowercase() || body == body.uppercase() || value == checksum) {
            "The address checksum is incorrect. Scan or copy it again."
        }
        return checksum
    }

    fun wei(input: String): BigInteger {
        val value = input.trim()
        // Allows up to 18 integer digits without leading zeros and up to 18 decimals, so the shift
        // below is always exact: "1.5" becomes 1500000000000000000.
        require(value.matches(Regex("(?:0|[1-9]\\d{0,17})(?:\\.\\d{1,18})?"))) {
            "Enter an amount in test ETH with up to 18 decimal places."
        }
        val amount = BigDecimal(value).movePointRight(18).toBigIntegerExact()
        // "0" and "0.000" pass the pattern but are rejected here.
        require(amount.signum() > 0) { "Enter a positive amount." }
        return amount
    }

    // Inverse of wei: 1500000000000000000 gives "1.5"; toPlainString keeps exponent notation out
    // of the result.
    fun eth(value: BigInteger): String = BigDecimal(value, 18).stripTrailingZeros().toPlainString()

    fun dollars(value: BigInteger): String =
        "$" + BigDecimal(value, 18).multiply(BigDecimal(2000)).setScale(2, RoundingMode.HALF_UP).toPlainString()

    fun sign(words: String, sender: String, quote: Quote): SignedPayment {
        val keys = credentials(words)
        // Compared ignoring case, so a checksummed sender matches the lowercase derived address.
        require(keys.address.equals(sender, ignoreCase = true)) {
            "This backup belongs to a different wallet."
        }
        val raw = RawTransaction.createEtherTransaction(
            quote.nonce,
            quote.gasPrice,
            quote.gas,
            quote.to,
            quote.value,
        )
        // Signing with CHAIN_ID ties the signature to that chain; hash is the Keccak hash of the
        // signed encoding, that is, the transaction hash.
        val encoded = TransactionEncoder.signMessage(raw, CHAIN_ID, keys)
        return SignedPayment(
            hash = Numeric.toHexString(Hash.sha3(encoded)),
            raw = Numeric.toHexString(encoded),
        )
    }
}
