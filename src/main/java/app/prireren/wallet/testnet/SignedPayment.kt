/*
 * Holds a signed payment's expected hash and the raw form that broadcast sends.
 */
package app.prireren.wallet.testnet

data class SignedPayment(val hash: String, val raw: String)
