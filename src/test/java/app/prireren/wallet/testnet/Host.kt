package app.prireren.wallet.testnet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app from its launcher intent, as the phone does. */
fun launch(): ActivityController<WalletActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
    return Robolectric.buildActivity(WalletActivity::class.java, intent).setup().also { settle() }
}

/** Runs the main looper until the condition holds, giving the app's worker thread time to answer. */
fun settle(condition: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + 15_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    throw AssertionError("The app did not get there in time")
}

fun WalletActivity.views(root: View = window.decorView): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun WalletActivity.texts(): List<String> = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

fun WalletActivity.shows(text: String) = texts().any { it.contains(text) }
