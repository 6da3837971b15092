/*
 * Tests the receive page and the recipient scanner on Send. receive decodes the shown QR bitmap
 * with ZXing and sends the shared link back through Send's recipient field. scanRecipient feeds
 * generated camera frames through Robolectric's ShadowCamera and reads the scanner's private
 * fields by reflection. recipientRules calls Wallet.recipient directly on accepted and refused
 * inputs.
 */
package app.prireren.wallet.testnet

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

/** Jobs 7 and 9: receiving by QR, address or link, and the scanner that fills Send's recipient. */
@RunWith(RobolectricTestRunner::class)
class ReceiveScanTest {
    @get:Rule val phone = Phone()
    /**
     * A checksummed address; changing the case of one letter makes it fail the checksum.
     */
    private val friend = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"

    @Test fun receive() {
        val app = home(); app.tap("Receive")
        // The QR ImageView is the only one with a content description.
        val code = app.views().filterIsInstance<ImageView>().single { it.contentDescription != null }.drawable as BitmapDrawable
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource reads.
        val pixels = code.bitmap.run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) } }
        val source = RGBLuminanceSource(code.bitmap.width, code.bitmap.height, pixels)
        // The @11155111 suffix names the chain the app accepts; a QR ending in @1 is refused in
        // scanRecipient.
        assertEquals("ethereum:$ADDRESS@11155111", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        assertTrue(app.texts().contains(ADDRESS))
        app.tap("Copy address")
        assertEquals(ADDRESS, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Address copied", toast())
        app.tap("Share payment link")
        val chooser = shadowOf(app).nextStartedActivity
        // The share goes through a chooser, so the link is the EXTRA_TEXT of the intent wrapped
        // inside it.
        val link = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared link is one that Send accepts: the recipient field comes back as the address.
        app.tap("Back to wallet"); app.tap("Send")
        app.type("Recipient address or payment link", link); app.type("Amount in test ETH", "0.1"); app.tap("Review payment")
        settle { app.shows("Send test ETH") }
        // After review the field holds the parsed address in place of the link.
        assertEquals(ADDRESS, app.field("Recipient address or payment link"))
    }

    /** A 640x480 NV21 preview frame whose luminance shows the QR of [text]. */
    private fun frame(text: String): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // An NV21 frame is 640×480 luma bytes followed by half as many chroma bytes. x and y
        // centre the 400-pixel code, with (640 − 400) / 2 = 120 and (480 − 400) / 2 = 40, so i =
        // 40 × 640 + 120 maps to module (0, 0). Chroma 128 leaves the image grey, set modules are
        // 0 and the rest 255.
        return ByteArray(640 * 480 * 3 / 2) { i ->
            val x = i % 640 - 120; val y = i / 640 - 40
            if (i >= 640 * 480) 128.toByte() else if (x in 0 until 400 && y in 0 until 400 && code[x, y]) 0 else 255.toByte()
        }
    }

    /** The open scanner, its preview given a surface, as a phone's compositor gives it. */
    private fun WalletActivity.scanner() =
        ReflectionHelpers.getField<RecipientCamera>(this, "camera").also { it.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480) }

    @Test fun scanRecipient() {
        val app = home(); app.tap("Send"); app.tap("Scan recipient QR")
        // Tapping scan asks for the camera permission alone.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the app's request code.
        app.onRequestPermissionsResult(21, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED)); settle()
        assertEquals("Camera access is off. Paste an address or enable the camera in Android Settings.", notice())
        dismissNotice()

        // A back-facing camera is registered so that the scanner finds one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        app.onRequestPermissionsResult(21, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED)); settle()
        val scanner = app.scanner()
        val camera = shadowOf(ReflectionHelpers.getField<Camera>(scanner, "camera"))
        val hint = ReflectionHelpers.getField<TextView>(scanner, "hint")
        val looper = shadowOf(Looper.getMainLooper())
        // A QR for chain 1 is decoded but refused: the hint changes and the dialog stays open.
        looper.idleFor(Duration.ofSeconds(1)); camera.invokePreviewCallback(frame("ethereum:$friend@1"))
        settle { hint.text.toString() == "Use a Sepolia receiving QR." }
        val dialog = ReflectionHelpers.getField<AlertDialog>(scanner, "dialog")
        assertTrue(dialog.isShowing)
        // A QR for the accepted chain fills the recipient, closes the dialog and releases the
        // camera.
        looper.idleFor(Duration.ofSeconds(1)); camera.invokePreviewCallback(frame("ethereum:$friend@11155111"))
        settle { toast() == "Recipient filled in" }
        assertEquals(friend, app.field("Recipient address or payment link"))
        assertTrue(!dialog.isShowing && camera.isReleased)
        // Leaving Send while the scanner is open closes it and frees the camera.
        app.tap("Scan recipient QR"); val again = app.scanner()
        val second = shadowOf(ReflectionHelpers.getField<Camera>(again, "camera"))
        app.tap("Back to wallet")
        assertTrue(!ReflectionHelpers.getField<AlertDialog>(again, "dialog").isShowing && second.isReleased)
    }

    @Test fun scannerWithoutCamera() {
        // With no camera info registered, the scanner finds no camera to open.
        ShadowCamera.clearCameraInfo()
        val app = home(); app.tap("Send"); shadowOf(app).grantPermissions(Manifest.permission.CAMERA); app.tap("Scan recipient QR")
        val scanner = app.scanner()
        assertEquals("Camera unavailable. Close the scanner and paste the recipient address.",
            ReflectionHelpers.getField<TextView>(scanner, "hint").text)
    }

    @Test fun recipientRules() {
        val lower = friend.lowercase()
        // Accepted forms are lowercase, checksummed, all-uppercase hex with a lowercase prefix, a
        // spaced URI, and a payment link with its parameters in either order; every one yields the
        // checksummed address.
        listOf(lower, friend, lower.uppercase().replace("0X", "0x"), " ethereum:$lower@11155111 ",
            "https://links.example/#pay=$friend&chain=11155111", "https://links.example/#chain=11155111&pay=$lower",
        ).forEach { assertEquals(it, friend, Wallet.recipient(it)) }
        mapOf("ethereum:$friend@1" to "Use a Sepolia receiving QR.",
            "ethereum:$friend@11155111?value=1" to "Use a Sepolia receiving QR.",
            "https://pay.example/#pay=$friend&chain=11155111" to "Use a Prireren Sepolia payment link.",
            "https://links.example/#pay=$friend&chain=1" to "This request must specify Sepolia.",
            "https://links.example/#pay=&chain=11155111" to "Enter a valid, nonzero Ethereum address.",
            "0x" + "0".repeat(40) to "Enter a valid, nonzero Ethereum address.",
            friend.dropLast(1) to "Enter a valid, nonzero Ethereum address.",
            friend.replace("0x5aA", "0x5AA") to "The address checksum is incorrect. Scan or copy it again.",
        ).forEach { (input, message) ->
            assertEquals(input, message, runCatching { Wallet.recipient(input) }.exceptionOrNull()?.message)
        }
    }
}
