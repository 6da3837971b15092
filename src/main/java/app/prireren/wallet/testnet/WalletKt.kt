@file:JvmName("WalletKt")

package app.prireren.wallet.testnet

const val CHAIN_ID = 11155111L

/**
 * Readable form of path; change both together.
 */
const val ETH_PATH = "m/44'/60'/0'/0/0"

const val SITE = "https://links.example"

// Hardened indices of m/44'/60'/0'/0/0 (top bit set).
internal val path = intArrayOf(-2147483604, -2147483588, Int.MIN_VALUE, 0, 0)

internal val addressPattern = Regex("0x[0-9a-fA-F]{40}")
