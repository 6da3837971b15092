/*
 * Keeps each address's outgoing transactions as one JSON array string in private
 * SharedPreferences, newest first. save reads through entries, replaces any row with the same
 * hash, and commits. Both methods are synchronized, so one instance's read-modify-write steps
 * never interleave.
 */
package app.prireren.wallet.testnet

import android.content.Context
import java.math.BigInteger
import org.json.JSONArray

class Ledger(context: Context) {
    private val prefs = context.getSharedPreferences("outgoing", Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty list, and a row without raw gets an empty string from
     * optString.
     */
    @Synchronized fun entries(address: String): List<Entry> {
        val encoded = prefs.getString(address, "[]")
        val rows = JSONArray(encoded)
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            Entry(
                row.getString("hash"),
                row.getString("to"),
                BigInteger(row.getString("wei")),
                row.getLong("time"),
                row.getString("state"),
                row.optString("raw")
            )
        }
    }

    @Synchronized fun save(address: String, entry: Entry) {
        val current = entries(address)
        // Rows already marked Confirmed or Failed are never overwritten.
        val existing = current.firstOrNull { it.hash == entry.hash }
        if (existing?.state in listOf("Confirmed", "Failed")) return
        // The new entry replaces the row with its hash, and the stable sort keeps it ahead of rows
        // with an equal time.
        val updated = (listOf(entry) + current.filterNot { it.hash == entry.hash }).sortedByDescending { it.time }
        // commit() writes synchronously so a failed save can be reported.
        val rows = JSONArray().also { array -> updated.forEach { array.put(it.json()) } }
        if (!prefs.edit().putString(address, rows.toString()).commit()) {
            throw IllegalStateException("Could not save transaction history.")
        }
    }
}
