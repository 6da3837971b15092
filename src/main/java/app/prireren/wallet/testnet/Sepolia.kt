/*
 * Sends Ethereum JSON-RPC requests to a node over HTTPS, one POST per call, and turns replies into
 * numbers, quotes and status text. Every public method first runs verify, so each action checks
 * that the node reports CHAIN_ID before doing anything else. quote collects the pending balance,
 * nonce, gas estimate and gas price into a Quote and refuses it when its total exceeds the pending
 * balance. broadcast sends a signed payment and requires the node to echo its hash. status reads
 * the receipt and then the transaction. Failures surface as exceptions whose messages are meant
 * for the user.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_NODE = "https://ethereum-sepolia-rpc.publicnode.com"

class Sepolia(private val url: String) {
    /**
     * The URL is checked on every call: https only, a non-empty host, no user info and no
     * fragment. Redirects are not followed, so a 3xx reply fails the HTTP_OK check instead of
     * resending the body elsewhere.
     */
    private fun call(method: String, parameters: JSONArray = JSONArray()): Any {
        val destination = URL(url)
        if (destination.protocol != "https" || destination.host.isEmpty() ||
            destination.userInfo != null || destination.ref != null
        ) {
            throw IllegalArgumentException("Use an HTTPS node URL without embedded credentials.")
        }
        val connection = destination.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 7_000
            connection.readTimeout = 9_000
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
                .put("id", 1)
                .put("jsonrpc", "2.0")
                .put("method", method)
                .put("params", parameters)
            connection.outputStream.use {
                it.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("The Sepolia node is unavailable. Check your connection or change the node in Settings.")
            }
            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                JSONObject(it.readText())
            }
            // The request id is always 1. A reply without an id reads as -1 and is rejected, as is
            // one carrying an error or lacking a result.
            if (response.optInt("id", -1) != 1 || response.has("error") ||
                !response.has("result")
            ) {
                val error = response.optJSONObject("error")
                val message = error?.optString("message")
                // Only an "insufficient funds" node message gets its own text. All other node
                // messages are replaced by a generic one.
                val safeMessage = if (error != null && message != null &&
                        message.contains("insufficient funds", ignoreCase = true)
                ) {
                    "Your test ETH balance cannot cover this payment and its fee."
                } else {
                    "The node could not complete this request. Check the wallet activity before retrying a payment."
                }
                throw IllegalStateException(safeMessage)
            }
            // The result may be a string or a JSONObject. A JSON null result is not a JSONObject,
            // which status relies on to detect "not found".
            return response.get("result")!!
        } finally {
            connection.disconnect()
        }
    }

    private fun args(vararg values: Any): JSONArray = JSONArray().also { list ->
        values.forEach { list.put(it) }
    }

    /**
     * Accepts "0x" followed by 1 to 64 hex digits, so at most 256 bits. For example, "0x1a" gives
     * 26, while "0x" or "null" throws.
     */
    private fun quantity(result: Any): BigInteger {
        val text = result.toString()
        if (!text.matches(Regex("0x[0-9a-fA-F]{1,64}"))) {
            throw IllegalArgumentException("Invalid response from the node.")
        }
        return BigInteger(text.drop(2), 16)
    }

    fun verify() {
        if (quantity(call("eth_chainId")) != BigInteger.valueOf(CHAIN_ID)) {
            throw IllegalStateException("Wrong network. Choose Ethereum Sepolia.")
        }
    }

    fun balance(address: String): BigInteger {
        verify()
        return quantity(call("eth_getBalance", args(address, "latest")))
    }

    /**
     * Balance and nonce use the "pending" tag, so transactions the node has accepted but not yet
     * mined are counted.
     */
    fun quote(from: String, to: String, value: BigInteger): Quote {
        verify()
        // Case is ignored because the same hex address can be written in mixed or lower case.
        if (from.equals(to, ignoreCase = true)) {
            throw IllegalArgumentException("Use the recipient’s address. This is your own wallet.")
        }
        val pending = quantity(call("eth_getBalance", args(from, "pending")))
        val nonce = quantity(call("eth_getTransactionCount", args(from, "pending")))
        val gasLimit = quantity(
            call(
                "eth_estimateGas",
                args(
                    JSONObject()
                        .put("from", from)
                        .put("to", to)
                        .put("value", "0x${value.toString(16)}")
                        .put("data", "0x")
                )
            )
        )
        val feeCap = quantity(call("eth_gasPrice"))
        if (gasLimit.signum() <= 0 || feeCap.signum() <= 0) {
            throw IllegalStateException("The node returned an invalid fee.")
        }
        val costs = Quote(to, value, nonce, gasLimit, feeCap)
        // The quote's total is compared with the pending balance, not the latest one, so earlier
        // unmined payments reduce what can be spent.
        if (costs.total > pending) {
            throw IllegalStateException("Your test ETH balance cannot cover the amount and its fee.")
        }
        return costs
    }

    fun broadcast(payment: SignedPayment) {
        verify()
        val hash = call("eth_sendRawTransaction", args(payment.raw)).toString()
        // The node's returned hash must match the hash computed when signing, ignoring case.
        if (!hash.equals(payment.hash, ignoreCase = true)) {
            throw IllegalStateException("Unexpected transaction identifier.")
        }
    }

    /**
     * A receipt with status 0x1 gives "Confirmed" and any other status gives "Failed". With no
     * receipt, a known transaction gives "Pending", and an unknown one gives null.
     */
    fun status(hash: String): String? {
        verify()
        val receipt = call("eth_getTransactionReceipt", args(hash))
        if (receipt is JSONObject) {
            return if (quantity(receipt.get("status")) == BigInteger.ONE) {
                "Confirmed"
            } else {
                "Failed"
            }
        }
        val transaction = call("eth_getTransactionByHash", args(hash))
        return if (transaction is JSONObject) "Pending" else null
    }
}
