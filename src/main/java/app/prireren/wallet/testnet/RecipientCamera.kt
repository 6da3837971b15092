/*
 * Shows a dialog with a rear camera preview that scans QR codes and passes the first accepted
 * recipient to gotAddress; receiveQr separately renders a receive QR bitmap. When the preview
 * surface appears, the camera is opened, configured and given a frame callback. Frames are
 * throttled, copied and decoded on one worker thread, and results return on the UI thread. close()
 * then releases the camera, stops the worker and dismisses the dialog once.
 */
package app.prireren.wallet.testnet

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Rear camera QR scanner; decoding runs off the UI thread.
@Suppress("DEPRECATION")
class RecipientCamera(
    private val activity: Activity,
    private val gotAddress: (String) -> Unit
) : TextureView.SurfaceTextureListener {
    private val preview = TextureView(activity)
    private val hint = TextView(activity)
    private val dialog: AlertDialog
    private var camera: Camera? = null
    private var closed = false
    /**
     * True while one frame is decoding, so at most one frame is queued or running on the worker at
     * a time.
     */
    private val decoding = AtomicBoolean(false)
    /**
     * Elapsed-realtime milliseconds of the last frame handed to the worker, keeping decodes at
     * least 130 ms apart.
     */
    private var lastScan = 0L
    private val worker = Executors.newSingleThreadExecutor()

    init {
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (activity.resources.displayMetrics.heightPixels * 0.44f).toInt()))
        hint.text = "Point the rear camera at the recipient’s Sepolia QR code."
        hint.setPadding(28, 18, 28, 12)
        root.addView(hint)
        dialog = AlertDialog.Builder(activity).setTitle("Scan recipient QR").setView(root)
            .setNegativeButton("Cancel", null).create().apply { setOnDismissListener { close() } }
        preview.surfaceTextureListener = this
    }

    fun open() = dialog.show()

    /**
     * The closed flag makes repeat calls return at once, such as the one the dismiss listener
     * makes after dismiss() below.
     */
    fun close() {
        if (closed) return
        closed = true
        releaseCamera()
        worker.shutdownNow()
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * Each call is wrapped on its own so a failure in one still lets the later ones, release()
     * above all, run.
     */
    private fun releaseCamera() {
        camera?.let {
            runCatching { it.setPreviewCallback(null) }
            runCatching { it.stopPreview() }
            runCatching { it.release() }
        }
        camera = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            val info = Camera.CameraInfo()
            val count = Camera.getNumberOfCameras()
            val rear = (0 until count).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: 0
            // Reloaded for the chosen index because the search leaves info describing the last
            // camera it checked.
            Camera.getCameraInfo(rear, info)
            val openedCamera = Camera.open(rear)
            camera = openedCamera
            val parameters = openedCamera.parameters
            // Picks the size closest to 1280×720 by summed width and height difference: 1280×960
            // scores 240 and beats 1920×1080 at 1000.
            val size = parameters.supportedPreviewSizes
                .minByOrNull { kotlin.math.abs(it.width - 1280) + kotlin.math.abs(it.height - 720) }
                ?: throw IllegalStateException("No camera preview")
            parameters.setPreviewSize(size.width, size.height)
            parameters.previewFormat = ImageFormat.NV21
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            openedCamera.parameters = parameters
            val rotation = activity.windowManager.defaultDisplay.rotation
            val degrees = when (rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
            // Front cameras are mirrored, so their sum is negated. For example, a back sensor at
            // 90° gives 90 in portrait and 0 at ROTATION_90.
            val orientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                ((info.orientation + degrees) % 360)
                .let { (360 - it) % 360 }
            } else (info.orientation - degrees + 360) % 360
            openedCamera.setDisplayOrientation(orientation)
            openedCamera.setPreviewTexture(surface)
            openedCamera.setPreviewCallback { data, _ ->
                val now = SystemClock.elapsedRealtime()
                if (!closed && data != null && now - lastScan > 130 && decoding.compareAndSet(false, true)) {
                    lastScan = now
                    // NV21 stores the luminance plane first, so only width×height bytes are copied
                    // (921600 at 1280×720), which is all the decoder reads.
                    val copied = data.copyOf(size.width * size.height)
                    worker.execute {
                        try {
                            val source = PlanarYUVLuminanceSource(copied, size.width, size.height, 0, 0, size.width, size.height, false)
                            val value = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
                            // If Wallet.recipient throws on the decoded text, the generic catch
                            // below shows its message as the hint.
                            val address = Wallet.recipient(value)
                            // close() runs before gotAddress so the camera and worker are stopped
                            // before the caller acts; the closed check drops results that arrive
                            // after a cancel.
                            activity.runOnUiThread { if (!closed) { close(); gotAddress(address) } }
                        } catch (_: ReaderException) {
                        } catch (error: Exception) {
                            activity.runOnUiThread { if (!closed) hint.text = error.message ?: "Use a Sepolia recipient QR." }
                        } finally {
                            // Cleared in every outcome, including the ReaderException thrown when
                            // no QR is found, so a later frame can be decoded.
                            decoding.set(false)
                        }
                    }
                }
            }
            openedCamera.startPreview()
        } catch (_: Exception) {
            // Any setup failure frees whatever was opened and leaves the dialog up with a fallback
            // hint.
            releaseCamera()
            hint.text = "Camera unavailable. Close the scanner and paste the recipient address."
        }
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { releaseCamera(); return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}

fun receiveQr(address: String): Bitmap {
    val size = 540
    // Encodes an ethereum: URI of the address and CHAIN_ID as a 540 px QR with a four-module quiet
    // zone.
    val matrix = QRCodeWriter().encode("ethereum:$address@$CHAIN_ID", BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 4))
    // Row-major fill: index 541 maps to x = 1, y = 1, and set modules are black on white.
    val pixels = IntArray(size * size) { index -> if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
