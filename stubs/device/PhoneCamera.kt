// Stand-in for the phone's back camera under Robolectric (ShadowCamera): show(text) puts a QR code
// of the text (ZXing's encoder) before the lens, and while the app's camera previews, the app's own
// preview callback gets NV21 frames of it (the code in the Y plane, neutral chroma) at the preview
// size the app's camera has, a few times a second on the main thread, as a camera delivers them.
// ShadowPhoneCamera (a test's or the phone stand-in's @Config shadow) notes which camera previews.
package com.example.air_purifier.devices

import android.Manifest
import android.app.Application
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
class PhoneCamera {
    @Volatile private var text: String? = null
    @Volatile private var running = false
    private val main = Handler(Looper.getMainLooper())
    private lateinit var app: Application

    /** Gives the phone its back camera. Call on the main thread. */
    fun start(app: Application) {
        this.app = app
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        running = true
        Thread({
            while (running) {
                main.post(::frame)
                Thread.sleep(200)
            }
        }, "phone-camera").apply { isDaemon = true }.start()
    }

    /** Grants CAMERA, as a user allows it; from now on the camera sees a QR code of [text]. */
    fun show(text: String) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        this.text = text
    }

    fun stop() { running = false }

    private fun frame() {
        val camera = ShadowPhoneCamera.previewing ?: return
        val qr = text ?: return
        val size = camera.parameters.previewSize
        val (w, h) = size.width to size.height
        val side = minOf(w, h) * 3 / 4
        // UTF-8 (an ECI) only where Latin-1, a QR code's own charset, cannot hold the text.
        val hints = if (Charsets.ISO_8859_1.newEncoder().canEncode(qr)) emptyMap() else mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, side, side, hints)
        val nv21 = ByteArray(w * h * 3 / 2) { if (it < w * h) -1 else -128 } // white, neutral chroma
        val left = (w - side) / 2
        val top = (h - side) / 2
        for (y in 0 until side) for (x in 0 until side) if (matrix[x, y]) nv21[(top + y) * w + left + x] = 0
        shadowOf(camera).invokePreviewCallback(nv21)
    }
}

/** Notes the camera whose preview runs, for [PhoneCamera]. */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class ShadowPhoneCamera : ShadowCamera() {
    @RealObject private lateinit var camera: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing = camera
    }

    @Implementation
    override fun stopPreview() {
        super.stopPreview()
        if (previewing === camera) previewing = null
    }

    companion object {
        @Volatile var previewing: Camera? = null
    }
}
