// Stand-in for the phone's biometric sensor: Robolectric's BiometricPrompt shadow drops the
// CryptoObject, so this one keeps it and hands it back on success, as the phone does once the
// user is recognised. Applied to every test through robolectric.properties.
package app.prireren.wallet.testnet.stubs

import android.content.DialogInterface
import android.hardware.biometrics.BiometricAuthenticator
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@Implements(BiometricPrompt::class)
class SensorPrompt : ShadowBiometricPrompt() {
    @RealObject private lateinit var real: BiometricPrompt

    private class Session(val prompt: BiometricPrompt, val crypto: BiometricPrompt.CryptoObject,
                          val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Implementation
    override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal,
                              executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        /**
         * Only records the call: no dialog is shown and no sensor is read, unlike the real
         * BiometricPrompt, and the outcome waits for approve or cancel.
         */
        session = Session(real, crypto, executor, callback)
        cancel.setOnCancelListener { session = null }
    }

    companion object {
        @Volatile private var session: Session? = null
        val showing get() = session != null

        /** The user is recognised: the callback gets the CryptoObject that the app handed in. */
        fun approve() = take().run {
            // Always reports a fingerprint, whatever sensor the device has.
            executor.execute { callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto,
                BiometricAuthenticator.TYPE_FINGERPRINT)) }
        }

        /** The user taps the prompt's negative button. */
        fun cancel() = take().run {
            val button = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
            val listener = ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener")
            ReflectionHelpers.getField<Executor>(button, "executor").execute { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE) }
        }

        private fun take() = checkNotNull(session) { "No biometric prompt is showing" }.also { session = null }

        @Resetter @JvmStatic fun clear() { session = null; ShadowBiometricPrompt.reset() }
    }
}
