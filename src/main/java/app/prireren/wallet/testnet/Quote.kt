/*
 * A transfer's figures, where fee is gas times gasPrice and total is value plus fee.
 */
package app.prireren.wallet.testnet

import java.math.BigInteger

data class Quote(val to: String, val value: BigInteger, val nonce: BigInteger, val gas: BigInteger, val gasPrice: BigInteger) {
    val fee: BigInteger get() = gas * gasPrice
    val total: BigInteger get() = value + fee
}
