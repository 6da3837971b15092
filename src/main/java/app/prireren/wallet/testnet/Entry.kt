/*
 * Immutable record of one sent transaction; json() stores wei as a decimal string so BigInteger
 * precision survives.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger
import org.json.JSONObject

data class Entry(val hash: String, val to: String, val wei: BigInteger, val time: Long, val state: String, val raw: String) {
    fun json() = JSONObject().put("hash", hash).put("to", to).put("wei", wei.toString()).put("time", time).put("state", state).put("raw", raw)
}
