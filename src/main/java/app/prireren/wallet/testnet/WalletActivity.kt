/*
 * Runs a Sepolia test wallet in one activity. Its screens cover landing, create or restore, paper
 * backup and check, balance, receive, send with fee review, activity and settings. Every screen
 * function starts with screen(), which tears down the previous screen's prompt, scanner, unsaved
 * key and polling, and bumps version. Background jobs go through work(), which runs them on one
 * shared thread and drops any result whose version has changed, so a late reply cannot redraw a
 * screen the user has left or touch a locked wallet. Stored recovery words come back only through
 * a strong-biometric prompt over a Vault cipher, and stopping, idling or tapping Lock returns to
 * landing.
 */
package app.prireren.wallet.testnet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.io.IOException
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import javax.crypto.Cipher

class WalletActivity : Activity() {
    private lateinit var ui: WalletViews
    private lateinit var vault: Vault
    private lateinit var ledger: Ledger
    /**
     * Posts idleLock and poll on the main thread; lock() and screen() remove them so neither fires
     * for a screen that is gone.
     */
    private val timer = Handler(Looper.getMainLooper())
    /**
     * Holds the name passed to screen(); back handling, the camera permission result and poll all
     * compare it against these literal names.
     */
    private var page = ""
    /**
     * Set true only after a successful biometric unlock or enrollment; the idle timer and poll do
     * nothing while it is false.
     */
    private var unlocked = false
    /**
     * Non-null while a biometric prompt is showing; openWords refuses to start a second one, and
     * Back cancels it.
     */
    private var prompt: CancellationSignal? = null
    /**
     * Holds a freshly created key and cipher until the wallet is saved with it; leaving the screen
     * or locking first discards the key by its alias.
     */
    private var enrollment: Vault.Enrollment? = null
    private var camera: RecipientCamera? = null
    private var dialog: AlertDialog? = null
    /**
     * Lets the scanner callback fill the recipient field; screen() nulls it, so a scan that
     * finishes after leaving Send writes nowhere.
     */
    private var recipientInput: EditText? = null
    // Bumped on every screen change or lock so that late callbacks from older screens are ignored.
    @Volatile private var version = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keep wallet screens out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ui = WalletViews(this)
        vault = Vault(this)
        ledger = Ledger(this)
        landing()
    }

    /**
     * Any stop locks the wallet, so coming back from another app or activity always asks for the
     * biometric again.
     */
    override fun onStop() {
        super.onStop()
        lock()
    }

    @Deprecated("System callback for the supported Android versions")
    override fun onBackPressed() {
        // The order of checks matters: an open prompt is cancelled first, and while locked Back
        // either exits from landing or returns to it.
        when {
            prompt != null -> prompt?.cancel()
            !unlocked -> if (page == "landing") super.onBackPressed() else landing()
            // Leaving here would bump version and drop the submit or retry outcome, so Back only
            // shows a toast.
            page == "submit" || page == "retry" -> toast("Payment status will appear in Activity.")
            page == "home" -> lock()
            else -> home()
        }
    }

    /**
     * Resets every unlocked resource, then lands on the locked start screen.
     */
    private fun lock() {
        unlocked = false
        timer.removeCallbacks(idleLock)
        // Bumped before the prompt is cancelled, so the cancel error that the cancel delivers
        // fails the version check and is ignored.
        version++
        prompt?.cancel(); prompt = null
        enrollment?.let { vault.discard(it.alias); enrollment = null }
        camera?.close(); camera = null; dialog?.dismiss(); dialog = null
        landing()
    }

    /**
     * Restarts the five-minute countdown; while locked it only clears it.
     */
    private fun resetIdleTimer() {
        timer.removeCallbacks(idleLock)
        if (unlocked) timer.postDelayed(idleLock, IDLE_LOCK_MS)
    }

    /**
     * Every touch or key press pushes the auto-lock back by the full interval.
     */
    override fun onUserInteraction() {
        super.onUserInteraction(); resetIdleTimer()
    }

    /**
     * Every page change cancels a showing prompt, closes the scanner, discards an unsaved
     * enrollment key, stops polling and bumps version.
     */
    private fun screen(name: String) {
        prompt?.cancel(); prompt = null; camera?.close(); camera = null
        enrollment?.let { vault.discard(it.alias); enrollment = null }
        timer.removeCallbacks(poll); page = name; version++; recipientInput = null; ui.clear()
    }

    private fun notice(message: String) {
        // A dialog cannot be shown on a finishing or destroyed activity; any earlier dialog is
        // replaced instead of stacking.
        if (!isFinishing && !isDestroyed) {
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show()
        }
    }

    /**
     * Turns a failure into user text. A keystore key invalidated by biometric changes sends the
     * user to restore, and network I/O errors point to the node setting.
     */
    private fun describe(error: Exception): String = when (error) {
        is KeyPermanentlyInvalidatedException ->
            "Your phone\u2019s biometric settings changed. Choose Restore from paper to unlock this test wallet again."
        is IOException -> "The Sepolia node could not be reached. Check your connection or change the node in Settings."
        else -> error.localizedMessage ?: "The operation could not be completed."
    }

    /**
     * Captures version, runs job on the single worker thread and posts the result back to the UI
     * thread. The result is delivered only if no screen change or lock happened in between.
     * Example: home starts a balance fetch at version 7, the user opens Activity (version 8), and
     * the balance result is dropped. Throwables that are not Exceptions get a generic message.
     */
    private fun <T> work(job: () -> T, done: (T) -> Unit, failed: (String) -> Unit = ::notice) {
        val id = version
        worker.execute {
            val result = runCatching(job)
            runOnUiThread {
                if (id != version || isDestroyed || isFinishing) return@runOnUiThread
                result.fold(
                    onSuccess = done,
                    onFailure = { failed((it as? Exception)?.let(::describe)
                        ?: "This operation is unavailable on this phone.") },
                )
            }
        }
    }

    /**
     * Wraps cipher in a CryptoObject, so allowed receives a cipher the keystore has released after
     * a strong biometric. Each callback acts only if both version and prompt still match this
     * request, and aborted runs on error, on Cancel or if allowed throws.
     */
    private fun auth(title: String, cipher: Cipher, aborted: () -> Unit = {}, allowed: (Cipher) -> Unit) {
        val id = version
        val signal = CancellationSignal()
        prompt = signal
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (id != version || prompt != signal) return
                prompt = null
                try {
                    // A result without a cipher throws here and takes the same aborted path as a
                    // failure inside allowed.
                    allowed(checkNotNull(result.cryptoObject?.cipher))
                } catch (error: Exception) {
                    aborted(); notice(describe(error))
                }
            }

            override fun onAuthenticationError(code: Int, message: CharSequence) {
                if (id != version || prompt != signal) return
                prompt = null; aborted()
                // A user tap on Cancel or a programmatic cancel from screen() or lock() stays
                // silent; other errors show the system's message.
                if (code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                    code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                    notice(message.toString())
                }
            }
        }
        // Building or starting the prompt can throw; prompt is cleared so openWords is not blocked
        // afterwards.
        try {
            BiometricPrompt.Builder(this)
                .setTitle(title)
                .setAllowedAuthenticators(STRONG)
                .setNegativeButton("Cancel", mainExecutor) { _, _ ->
                    if (id == version && prompt == signal) { prompt = null; aborted() }
                }.build()
                .authenticate(BiometricPrompt.CryptoObject(cipher), signal, mainExecutor, callback)
        } catch (error: Exception) {
            prompt = null; aborted(); notice(describe(error))
        }
    }

    private fun openWords(title: String, consume: (String) -> Unit) {
        // Ignores repeated taps while a prompt is already up.
        if (prompt != null) return
        try {
            // vault.decryptor() runs before any prompt and can throw, for example after biometric
            // changes; the catch below reports that.
            auth(title, vault.decryptor(), allowed = { consume(vault.words(it)) })
        } catch (error: Exception) {
            notice(describe(error))
        }
    }

    private fun landing() {
        // A saved address decides between offering Unlock and offering Create.
        screen("landing"); val exists = vault.address != null
        ui.body.addView(ImageView(this).apply { setImageResource(R.drawable.vault)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(140)))
        ui.heading(if (exists) "Your wallet" else "Prireren Wallet")
        ui.paragraph(if (exists) "Unlock this phone\u2019s Sepolia wallet."
            else "Keep a practice wallet on this phone. Your 12 paper words let you recover it on another device.")
        if (exists) ui.button("Unlock wallet", primary = true) {
            // The decrypted words are not used here; a successful decryption is what marks the
            // wallet unlocked.
            openWords("Unlock Prireren Wallet") { unlocked = true; resetIdleTimer(); home() }
        } else ui.button("Create a test wallet", primary = true) { enroll(null) }
        ui.button("Restore from paper") { restore() }
        ui.paragraph("Sepolia test ETH only \u00b7 No cash value")
    }

    private fun restore() {
        screen("restore"); ui.heading("Restore from paper")
        ui.paragraph("Enter the 12 words from your disposable Prireren test wallet in order. Use only a test-wallet backup.")
        val field = ui.input("Recovery words", secret = true)
        ui.button("Restore on this phone", primary = true) {
            // The field is cleared as soon as it is read, so the words do not linger in the view.
            val words = field.text.toString(); field.text.clear(); enroll(words)
        }
        ui.button("Back") { landing() }
    }

    /**
     * A null input creates a new wallet, and a non-null one restores from the given words. A
     * strong biometric must be available before any key is made.
     */
    private fun enroll(input: String?) {
        val support = getSystemService(BiometricManager::class.java).canAuthenticate(STRONG)
        if (support != BiometricManager.BIOMETRIC_SUCCESS) {
            // With no biometric enrolled, the dialog offers the system enrollment screen, limited
            // to strong authenticators.
            if (support == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                dialog = AlertDialog.Builder(this)
                    .setMessage("Add a strong biometric, such as a fingerprint, in Android Settings. " +
                        "Then return to Prireren.")
                    .setPositiveButton("Open settings") { _, _ ->
                        val enroll = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, STRONG)
                        try { startActivity(enroll) } catch (_: ActivityNotFoundException) {
                            notice("Open Android Settings on your phone, find Security or Biometrics, " +
                                "and add a fingerprint. Then reopen Prireren.")
                        }
                    }.setNegativeButton("Cancel", null).show()
            } else notice("This alpha requires an available strong biometric and hardware-backed Android Keystore.")
            return
        }
        screen("setup")
        ui.heading("Preparing wallet")
        ui.paragraph("Confirm with your phone to protect the wallet on this device.")
        // On failure the user returns to the screen they came from: landing for create, the form
        // for restore.
        val back = { if (input == null) landing() else restore() }
        // Generating or normalising the words and deriving the address runs off the UI thread.
        // Words for a different address are refused when a wallet already exists, so a restore
        // cannot replace it.
        work({
            val recovery = input ?: Wallet.create()
            val words = if (input == null) recovery else Wallet.canonicalWords(recovery)
            val address = Wallet.address(words)
            if (vault.address != null && vault.address != address) throw IllegalArgumentException(
                "These words open a different address. Use this wallet\u2019s original backup.")
            words to address
        }, { (words, address) ->
            try {
                val cryptoEnrollment = vault.newEncryption()
                // Kept in a field so that leaving this screen before authenticating discards the
                // key.
                enrollment = cryptoEnrollment
                auth("Protect this test wallet", cryptoEnrollment.cipher, back) { cipher ->
                    // A restored wallet counts as already backed up.
                    vault.save(cryptoEnrollment.alias, cipher, words, address, input != null)
                    // enrollment is cleared before backup() or home() call screen(); otherwise
                    // screen() would discard the key that was just saved.
                    enrollment = null; unlocked = true; resetIdleTimer()
                    if (input == null) backup(words) else home()
                }
            } catch (error: Exception) {
                back(); notice(describe(error))
            }
        }, { back(); notice(it) })
    }

    private fun backup(words: String) {
        screen("backup"); ui.heading("Write down your 12 words")
        ui.paragraph("Write each word in order on paper. Anyone with these words can open this test wallet.")
        val wrapper = ui.card()
        // Each word is numbered with two digits, so the third word shows as "03    word".
        words.split(" ").forEachIndexed { index, word ->
            ui.add(ui.text((index + 1).toString().padStart(2, '0') + "    " + word, size = 18), wrapper, bottom = 4)
        }
        ui.button("Check my backup", primary = true) { checkBackup(words) }
        ui.button("Back to wallet") { home() }
    }

    private fun checkBackup(words: String) {
        screen("check"); ui.heading("Check your paper")
        // Picks three distinct positions with SecureRandom, sorted so the fields follow paper
        // order. Example: a shuffle starting 7, 2, 10 becomes 2, 7, 10, labelled Word 3, Word 8
        // and Word 11.
        val list = words.split(" "); val positions = list.indices.shuffled(SecureRandom()).take(3).sorted()
        val fields = positions.map { ui.input("Word ${it + 1}", secret = true) }
        ui.button("Verify backup", primary = true) {
            // Every chosen field must match its word, with whitespace trimmed and case ignored.
            if (positions.indices.all { fields[it].text.toString().trim().equals(list[positions[it]], true) }) {
                vault.markBackedUp(); home(); toast("Paper backup verified")
            } else notice("One or more words differ. Check the numbered positions on your paper.")
        }
        ui.button("See words again") { backup(words) }
    }

    private fun home() {
        screen("home"); ui.heading("Your wallet"); val balanceArea = ui.card()
        ui.paragraph("SEPOLIA BALANCE", balanceArea)
        val balance = ui.heading("Loading\u2026", balanceArea); val rate = ui.paragraph("Sepolia test ETH only", balanceArea)
        ui.button("Send", balanceArea, true) { send() }; ui.button("Receive", balanceArea) { receive() }
        // Showing the words again needs a fresh biometric decryption.
        if (!vault.backedUp) ui.button("Verify paper backup") { openWords("View recovery words", ::backup) }
        ui.button("Activity") { activity() }; ui.button("Settings") { settings() }
        ui.button("Refresh balance") { home() }; ui.button("Lock wallet") { lock() }
        // The address is read on the UI thread before the job starts.
        val address = account
        work({ node.balance(address) }, { wei ->
            balance.text = Wallet.eth(wei) + " test ETH"
            rate.text = Wallet.dollars(wei) + " at the practice rate \u00b7 No cash value"
        }, { balance.text = "Unavailable"; rate.text = it })
    }

    private fun receive() {
        screen("receive"); ui.heading("Receive")
        ui.paragraph("Scan this code from the sending wallet. Send only Sepolia test ETH.")
        val address = account; val code = receiveQr(address)
        ui.body.addView(ImageView(this).apply { setImageBitmap(code); scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Sepolia receiving QR code" },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(260)).apply { topMargin = ui.dp(18) })
        ui.address(address)
        ui.button("Copy address", primary = true) {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Sepolia address", address))
            toast("Address copied")
        }
        ui.button("Share payment link") {
            // Builds a link carrying the address and CHAIN_ID in the fragment of SITE.
            val link = "$SITE/#pay=$address&chain=$CHAIN_ID"
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link), "Share Sepolia request"))
        }
        ui.button("Back to wallet") { home() }
    }

    /**
     * The defaults let the quote and review screens return here with the earlier recipient and
     * amount filled in.
     */
    private fun send(to: String = "", amount: String = "") {
        screen("send"); ui.heading("Send test ETH")
        val recipient = ui.input("Recipient address or payment link").also { it.setText(to) }
        recipientInput = recipient
        ui.button("Scan recipient QR") { scan() }
        val value = ui.input("Amount in test ETH", decimal = true).also { it.setText(amount) }
        ui.button("Review payment", primary = true) {
            try {
                // Parsing errors in the recipient or amount are caught below and shown without
                // leaving the form.
                val target = Wallet.recipient(recipient.text.toString())
                val wei = Wallet.wei(value.text.toString())
                val source = account
                // Moving to the quote screen before the job ties its result to this version, and
                // Back returns with the amount re-rendered from wei.
                screen("quote"); ui.heading("Getting network fee")
                ui.button("Back") { send(target, Wallet.eth(wei)) }
                work({
                    // Checked in the job, where the ledger is read, so the quote fails early if an
                    // uncertain payment exists.
                    checkClear(source)
                    node.quote(source, target, wei)
                }, ::review, { send(target, Wallet.eth(wei)); notice(it) })
            } catch (error: Exception) {
                notice(describe(error))
            }
        }
        ui.button("Back to wallet") { home() }
    }

    private fun scan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission result arrives in onRequestPermissionsResult, which starts scanning
            // only if Send is still showing.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST); return
        }
        // Any earlier scanner is closed, so at most one camera session is open.
        camera?.close()
        camera = RecipientCamera(this) { value ->
            recipientInput?.setText(value)
            toast("Recipient filled in")
        }.also { it.open() }
    }

    override fun onRequestPermissionsResult(
        code: Int, permissions: Array<out String>, results: IntArray,
    ) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code == CAMERA_REQUEST && page == "send") {
            if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan()
            else notice("Camera access is off. Paste an address or enable the camera in Android Settings.")
        }
    }

    private fun checkClear(source: String) {
        // Blocks new payments until every uncertain submission has been checked in Activity.
        if (ledger.entries(source).any { it.state == "Submission uncertain" })
            throw IllegalStateException("A previous payment still needs a status check. Open Activity before sending again.")
    }

    private fun review(quote: Quote) {
        screen("review"); ui.heading("Review payment")
        val card = ui.card()
        ui.heading(Wallet.eth(quote.value) + " test ETH", card)
        ui.paragraph("Recipient on Ethereum Sepolia", card)
        ui.address(quote.to, card)
        ui.paragraph("Maximum network fee    " + Wallet.eth(quote.fee) + " test ETH", card)
        ui.paragraph("Maximum total    " + Wallet.eth(quote.total) + " test ETH", card)
        // The words are decrypted only at confirmation and passed straight to submit.
        ui.button("Confirm and send", primary = true) { openWords("Authorize Sepolia payment") { submit(quote, it) } }
        ui.button("Edit payment") { send(quote.to, Wallet.eth(quote.value)) }
    }

    private fun submit(approved: Quote, words: String) {
        // id is captured after screen(), so a lock during the job changes version and the checks
        // before and after signing see it.
        val source = account; screen("submit"); val id = version
        ui.heading("Submitting payment")
        ui.paragraph("The signed payment will appear in Activity.")
        work({
            checkClear(source)
            val network = node
            val current = network.quote(source, approved.to, approved.value)
            // The payment is quoted again before signing. If the nonce differs or the fee rose
            // (approved nonce 4, current nonce 5), nothing is signed and the new quote returns for
            // review.
            if (current.nonce != approved.nonce || current.fee > approved.fee) Outcome(changed = current) else {
                // A lock during the job would drop the result anyway; this check also stops
                // signing, saving and broadcasting.
                check(id == version) { "The wallet locked before signing. Review the payment again." }
                val signed = Wallet.sign(words, source, current)
                check(id == version) { "The wallet locked before signing finished. Review the payment again." }
                // Recorded before broadcasting so an interrupted submission can be checked or retried later.
                val record = Entry(signed.hash, current.to, current.value,
                    System.currentTimeMillis(), "Submission uncertain", signed.raw)
                ledger.save(source, record)
                // A broadcast failure is captured, not thrown, so the entry stays uncertain with
                // its raw payment kept for retry.
                val sent = runCatching { network.broadcast(signed) }
                // Once the node accepts it, the raw signed payment is no longer kept.
                if (sent.isSuccess) ledger.save(source, record.copy(state = "Pending", raw = ""))
                Outcome(uncertain = sent.isFailure)
            }
        }, { outcome ->
            if (outcome.changed != null) {
                review(outcome.changed)
                notice("The fee or pending transaction count changed. Review the updated payment.")
            } else {
                activity()
                if (outcome.uncertain) notice("The node did not confirm submission. Check Activity before retrying.")
            }
        }, { review(approved); notice(it) })
    }

    /**
     * refresh=false redraws without checking again. A successful status round redraws that way and
     * then schedules poll in 20 seconds, or in 25 seconds after a failure.
     */
    private fun activity(refresh: Boolean = true) {
        screen("activity"); ui.heading("Activity")
        val source = account; val rows = ledger.entries(source)
        if (rows.isEmpty()) ui.paragraph("Outgoing payments made on this phone will appear here.")
        rows.forEach { entry ->
            val card = ui.card()
            ui.heading(Wallet.eth(entry.wei) + " test ETH", card)
            ui.paragraph(entry.state + " \u00b7 " + DateFormat.getDateTimeInstance().format(Date(entry.time)), card)
            ui.address(entry.to, card)
            ui.button("View transaction", card) { explorer("tx/" + entry.hash) }
            // Retry is offered only while the signed raw payment is still stored.
            if (entry.state == "Submission uncertain" && entry.raw.isNotEmpty()) {
                ui.button("Retry same signed payment", card) { retry(source, entry) }
            }
        }
        ui.button("Refresh") { activity() }; ui.button("View address in explorer") { explorer("address/" + source) }
        ui.button("Back to wallet") { home() }
        val pending = rows.filter { it.state == "Pending" || it.state == "Submission uncertain" }
        if (refresh && pending.isNotEmpty()) work({
            val network = node
            // At most 12 pending entries are checked per round; a null status leaves an entry
            // unchanged.
            pending.take(12).forEach { entry ->
                network.status(entry.hash)?.let { ledger.save(source, entry.copy(state = it, raw = "")) }
            }
        }, { activity(false); timer.postDelayed(poll, 20_000) },
            { ui.paragraph(it); timer.postDelayed(poll, 25_000) })
    }

    /**
     * The node is asked about the hash first. Only if it knows nothing is the same signed payment
     * sent again, so no new signature or nonce is created.
     */
    private fun retry(source: String, entry: Entry) {
        screen("retry"); ui.heading("Checking signed payment")
        work({
            val network = node
            network.status(entry.hash)?.also { ledger.save(source, entry.copy(state = it, raw = "")) }
                ?: run {
                    network.broadcast(SignedPayment(entry.hash, entry.raw))
                    ledger.save(source, entry.copy(state = "Pending", raw = ""))
                }
        }, { activity() }, { activity(false); notice(it) })
    }

    private fun settings() {
        screen("settings"); ui.heading("Settings"); ui.paragraph("Prireren Wallet 0.1.0 \u00b7 Android alpha")
        ui.button("View paper backup") { openWords("View recovery words", ::backup) }
        // The same file and "node" key are read by the node property.
        val preferences = getSharedPreferences("network", MODE_PRIVATE)
        val node = ui.input("Sepolia node URL").also {
            it.setText(preferences.getString("node", DEFAULT_NODE))
        }
        ui.paragraph("The node receives your IP address, public wallet address and signed payments. Your recovery words stay on this phone.")
        ui.button("Verify and save node") {
            val url = node.text.toString().trim()
            // The URL is saved only after Sepolia(url).verify() succeeds; on failure the default
            // notice shows and the earlier value stays.
            work({ Sepolia(url).verify() }, { preferences.edit().putString("node", url).apply(); toast("Sepolia node saved") })
        }
        ui.button("Lock wallet") { lock() }; ui.button("Back to wallet") { home() }
    }

    private fun explorer(path: String) {
        // Any failure to start the view intent is reported as a missing browser.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sepolia.etherscan.io/" + path))) }
            .onFailure { notice("There is no browser available to open the explorer.") }
    }

    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()
    private val account get() = checkNotNull(vault.address)
    /**
     * Read fresh on each access, so a saved node applies to the next job; jobs hold it in a local
     * so one job uses one node.
     */
    private val node get() = Sepolia(getSharedPreferences("network", MODE_PRIVATE)
        .getString("node", DEFAULT_NODE)
        ?: DEFAULT_NODE)
    /**
     * Re-checks unlocked, since a lock may have happened after the post.
     */
    private val idleLock = Runnable { if (unlocked) lock() }
    /**
     * Fires only while unlocked on Activity; screen() also removes it when the page changes.
     */
    private val poll = Runnable { if (unlocked && page == "activity") activity() }

    /**
     * changed means the payment must be reviewed again; uncertain means the broadcast threw after
     * the entry was saved.
     */
    private data class Outcome(val changed: Quote? = null, val uncertain: Boolean = false)

    companion object {
        private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG
        /**
         * 5 × 60 × 1000 = 300000 ms, five minutes.
         */
        private const val IDLE_LOCK_MS = 5L * 60L * 1000L
        private const val CAMERA_REQUEST = 21
        /**
         * One thread runs all jobs in order, so a submit's ledger writes finish before a later
         * queued Activity refresh reads them.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }
}
