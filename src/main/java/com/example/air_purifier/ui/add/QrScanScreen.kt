/*
 * Asks for the camera permission and scans a QR code with the back camera. QrScanScreen picks what
 * to show from its permission flags, and CameraPreview feeds each preview frame back to it. Each
 * frame is passed through decodeQr until one yields text. CameraPreview opens the camera when it
 * enters composition and releases it when it leaves. The read and invalid flags gate decoding
 * between a scan, the caller's verdict and a rescan.
 */
package com.example.air_purifier.ui.add

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Scans one QR code with the back camera: asks for the camera permission, shows the preview and
 * decodes its frames. [onScanned] gets each decoded text and says whether the caller took it; a
 * text it refuses shows [invalidText] and scanning waits for "Scan again".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScanScreen(
    title: String,
    onBack: () -> Unit,
    onScanned: (String) -> Boolean,
    modifier: Modifier = Modifier,
    alignHint: String = stringResource(R.string.qr_align_hint),
    example: String = stringResource(R.string.qr_example),
    invalidText: String = stringResource(R.string.qr_invalid),
) {
    val context = LocalContext.current
    // Starts from the current permission, so a camera already allowed goes straight to the preview
    // with no dialog.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // True only while a request is pending, so the waiting text shows until the launcher answers.
    var asking by remember { mutableStateOf(!granted) }
    // Decoding stops at the first text read: for good when the caller takes it, until "Scan again"
    // when it is refused.
    var read by remember { mutableStateOf(false) }
    var invalid by remember { mutableStateOf(false) }
    // Clears asking even on refusal, so a denial falls through to the camera_needed branch rather
    // than the waiting text.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        asking = false
    }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }

    // System back leaves the same way as the toolbar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = QrScanScreenSlots.backIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order matters: granted is checked first, so a later grant replaces the
            // waiting or refusal text with the preview.
            when {
                granted -> {
                    CameraPreview(
                        onFrame = { data, width, height ->
                            if (!read) {
                                // Frames with no readable code give null and leave both flags
                                // alone, so the next frame is simply tried.
                                decodeQr(data, width, height)?.let {
                                    // Set before onScanned runs, so later frames skip decoding
                                    // whatever the caller answers.
                                    read = true
                                    // A false answer turns on the error text and the rescan
                                    // button; a true answer leaves read set, so decoding stops for
                                    // good.
                                    invalid = !onScanned(it)
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(16.dp)),
                    )
                    // The rescan button clears both flags; decoding resumes with the next frame
                    // that arrives.
                    if (invalid) {
                        Text(invalidText, color = MaterialTheme.colorScheme.error)
                        Button(
                            onClick = {
                                invalid = false
                                read = false
                            },
                        ) { Text(stringResource(R.string.rescan_qr)) }
                    } else {
                        Text(alignHint)
                    }
                    Text(example, style = MaterialTheme.typography.bodySmall, color = InkSecondary)
                }
                // Reached only while the permission request is still open.
                asking -> Text(stringResource(R.string.camera_requesting))
                else -> {
                    // Reached when the permission was refused.
                    Text(stringResource(R.string.camera_needed))
                    // After a refusal the system may no longer show the dialog, so app settings are offered.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                            )
                        },
                        content = AddDeviceScreenSlots.openAppSettingsText,
                    )
                }
            }
        }
    }
}

/**
 * The back camera's preview with every frame (NV21 at the preview size) handed to [onFrame] on the
 * main thread. The preview starts before its surface exists; the surface is set once it is created,
 * as Camera.setPreviewDisplay allows.
 */
@Suppress("DEPRECATION")
@Composable
private fun CameraPreview(onFrame: (ByteArray, Int, Int) -> Unit, modifier: Modifier = Modifier) {
    // Holds the camera only after its preview started, so surfaceCreated attaches a surface to a
    // running camera or to nothing.
    var camera by remember { mutableStateOf<Camera?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The preview callback is registered once, so it reads through this state to call the newest
    // onFrame.
    val frames by rememberUpdatedState(onFrame)

    DisposableEffect(Unit) {
        // Camera.open() with no argument gives the first back-facing camera, or null when there is
        // none. runCatching turns a failure, such as the camera being in use, into null as well.
        val opened = runCatching { Camera.open() }.getOrNull()
        val started = opened != null && runCatching {
            // The preview size is read once, so every frame is reported at that width and height.
            val size = opened.parameters.previewSize
            // The app is held in portrait; back camera sensors are mounted landscape.
            opened.setDisplayOrientation(90)
            opened.setPreviewCallback { data, _ -> frames(data, size.width, size.height) }
            opened.startPreview()
        }.isSuccess
        // A camera that opened but failed during setup is released at once, so it is not held.
        if (!started) opened?.release()
        camera = opened.takeIf { started }
        failed = !started
        // Only a started camera is torn down here; a failed one was already released. Because
        // started implies opened is non-null, the !! holds.
        onDispose {
            if (started) {
                // The callback is cleared before stopping, so no frame reaches onFrame after
                // disposal.
                opened!!.setPreviewCallback(null)
                opened.stopPreview()
                opened.release()
            }
        }
    }

    // On failure the error text replaces the preview, and the return keeps the SurfaceView out of
    // composition.
    if (failed) {
        Text(stringResource(R.string.camera_fail), color = MaterialTheme.colorScheme.error)
        return
    }
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // Errors from setPreviewDisplay are swallowed; the preview then runs with
                        // no surface to show it.
                        runCatching { camera?.setPreviewDisplay(holder) }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                    // Nothing to do here, since the camera is stopped and released in onDispose.
                    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
                })
            }
        },
        modifier = modifier,
    )
}

/** The text of a QR code in the frame's luminance (the Y plane of NV21), or null when none is read. */
private fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? {
    // Reads the first width×height bytes as the Y plane and crops to the whole frame, unmirrored.
    // For example, a 640×480 frame uses bytes 0 to 307199 and ignores the chroma that follows.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    return try {
        // A new reader is built for each frame, so no state carries over between attempts.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    }
}
