// Stand-in for a Sepolia JSON-RPC node (the real network can't be had here): a small HTTPS server
// on localhost that answers the methods Sepolia.kt calls and keeps real accounts. Balances are
// given when it starts, like a genesis; signed transfers are checked, held as pending and mined
// into a block once they are `interval` ms old (0: at once). Its chain is Sepolia's unless given. Its certificate is self-signed for
// localhost, made by the JDK's keytool; `client` is an SSLContext that trusts it.
package app.prireren.wallet.testnet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

class SepoliaNode(genesis: Map<String, BigInteger>, @Volatile var gasPrice: BigInteger, @Volatile var interval: Long = 0,
                  private val chain: Long = 11155111L) {
    private class Transfer(val hash: String, val from: String, val to: String, val value: BigInteger, val nonce: BigInteger,
                           val fee: BigInteger, val at: Long, var block: Long? = null)

    private val balances = genesis.mapKeys { it.key.lowercase() }.toMutableMap()
    private val nonces = mutableMapOf<String, BigInteger>()
    private val transfers = linkedMapOf<String, Transfer>()
    private var blocks = 0L
    /** Methods named here answer HTTP 503, as an overloaded or unreachable node does. */
    @Volatile var down = emptySet<String>()

    private val keys: KeyStore = KeyStore.getInstance("PKCS12").apply {
        val file = File.createTempFile("node", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        file.inputStream().use { load(it, PASS.toCharArray()) }
        file.delete()
    }
    val client: SSLContext = SSLContext.getInstance("TLS").apply {
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("node", keys.getCertificate("node")) }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
            init(managers.keyManagers, null, null)
        })
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val url get() = "https://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        // Only a single request object is read here, while a real node also takes a JSON array of
        // requests as a batch.
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val method = request.getString("method")
        if (method in down) return exchange.sendResponseHeaders(503, -1)
        val reply = JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"))
        try {
            // Blocks are mined only when a request arrives, not on a clock as on a real chain.
            reply.put("result", synchronized(this) { mine(); call(method, request.getJSONArray("params")) } ?: JSONObject.NULL)
        } catch (error: RpcError) {
            reply.put("error", JSONObject().put("code", error.code).put("message", error.message))
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun call(method: String, params: JSONArray): Any? = when (method) {
        "eth_chainId" -> hex(BigInteger.valueOf(chain))
        "eth_gasPrice" -> hex(gasPrice)
        "eth_getBalance" -> hex(balance(params.getString(0), params.getString(1) == "pending"))
        "eth_getTransactionCount" -> hex(nonce(params.getString(0), params.getString(1) == "pending"))
        "eth_estimateGas" -> params.getJSONObject(0).let { call ->
            val value = Numeric.decodeQuantity(call.optString("value", "0x0"))
            if (balance(call.getString("from"), true) < value) throw RpcError(-32000, "insufficient funds for transfer")
            // Always 21,000, the cost of a plain transfer, where a real node runs the call to
            // estimate it.
            hex(INTRINSIC_GAS)
        }
        "eth_sendRawTransaction" -> accept(params.getString(0))
        "eth_getTransactionReceipt" -> transfers[params.getString(0).lowercase()]?.takeIf { it.block != null }?.let {
            // The receipt carries only these fields, and its status and gasUsed are fixed, unlike
            // a real node's.
            JSONObject().put("transactionHash", it.hash).put("blockNumber", hex(BigInteger.valueOf(it.block!!)))
                .put("gasUsed", hex(INTRINSIC_GAS)).put("status", "0x1")
        }
        "eth_getTransactionByHash" -> transfers[params.getString(0).lowercase()]?.let {
            JSONObject().put("hash", it.hash).put("from", it.from).put("to", it.to).put("value", hex(it.value))
                .put("nonce", hex(it.nonce)).put("blockNumber", it.block?.let { block -> hex(BigInteger.valueOf(block)) } ?: JSONObject.NULL)
        }
        else -> throw RpcError(-32601, "the method $method does not exist/is not available")
    }

    private fun accept(raw: String): String {
        val bytes = Numeric.hexStringToByteArray(raw)
        val signed = runCatching { TransactionDecoder.decode(raw) as SignedRawTransaction }
            .getOrElse { throw RpcError(-32000, "rlp: invalid transaction") }
        val from = runCatching { signed.from.lowercase() }.getOrElse { throw RpcError(-32000, "invalid sender") }
        if (signed.chainId != chain) throw RpcError(-32000, "invalid chain id for signer")
        // Only the next nonce is taken, where a real node also queues transactions with higher
        // nonces.
        if (signed.nonce != nonce(from, true)) throw RpcError(-32000, "invalid nonce: expected ${nonce(from, true)}")
        if (signed.gasLimit < INTRINSIC_GAS) throw RpcError(-32000, "intrinsic gas too low")
        val cost = signed.value + signed.gasLimit * signed.gasPrice
        if (balance(from, true) < cost) throw RpcError(-32000, "insufficient funds for gas * price + value")
        val hash = Numeric.toHexString(Hash.sha3(bytes))
        transfers[hash] = Transfer(hash, from, signed.to.lowercase(), signed.value, signed.nonce,
            INTRINSIC_GAS * signed.gasPrice, System.currentTimeMillis())
        mine()
        return hash
    }

    /** Mines every pending transfer that is at least `interval` ms old into one new block. */
    private fun mine() {
        val due = transfers.values.filter { it.block == null && System.currentTimeMillis() - it.at >= interval }
        if (due.isEmpty()) return
        blocks++
        due.forEach {
            it.block = blocks
            balances[it.from] = balance(it.from, false) - it.value - it.fee
            balances[it.to] = balance(it.to, false) + it.value
            nonces[it.from] = nonce(it.from, false) + BigInteger.ONE
        }
    }

    private fun pending(address: String) = transfers.values.filter { it.block == null && (it.from == address || it.to == address) }

    private fun balance(address: String, pending: Boolean): BigInteger {
        val account = address.lowercase()
        val mined = balances[account] ?: BigInteger.ZERO
        if (!pending) return mined
        return pending(account).fold(mined) { sum, it -> if (it.from == account) sum - it.value - it.fee else sum + it.value }
    }

    private fun nonce(address: String, pending: Boolean): BigInteger {
        val account = address.lowercase()
        val mined = nonces[account] ?: BigInteger.ZERO
        return if (pending) mined + pending(account).count { it.from == account }.toBigInteger() else mined
    }

    private fun hex(value: BigInteger) = "0x" + value.toString(16)

    private class RpcError(val code: Int, message: String) : Exception(message)

    private companion object {
        const val PASS = "localnode"
        val INTRINSIC_GAS: BigInteger = BigInteger.valueOf(21_000)
    }
}
