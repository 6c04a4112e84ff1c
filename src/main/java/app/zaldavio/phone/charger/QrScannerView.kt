package app.zaldavio.phone.charger

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Camera preview that reads a QR code (back camera through camera2, frames decoded by
 * [decodeQrFrame]) and hands the first decoded text to [onResult]. Its caller composes it once
 * the camera permission is granted.
 */
@Composable
fun QrScannerView(onResult: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val latestOnResult by rememberUpdatedState(onResult)
    val camera = remember { QrCamera(context) { text -> latestOnResult(text) } }
    DisposableEffect(camera) { onDispose { camera.stop() } }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = camera.start(texture)
                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        camera.stop()
                        return true
                    }
                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                }
            }
        },
        modifier = modifier,
    )
}

/**
 * Decodes a QR code from one camera frame given as its luminance (Y) plane, [width] × [height]
 * bytes row by row. Returns the code's text, or null when the frame holds no readable code.
 */
fun decodeQrFrame(luma: ByteArray, width: Int, height: Int): String? {
    val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    }
}

/**
 * The back camera feeding a preview texture and a YUV reader whose frames go to [decodeQrFrame].
 * The camera is driven on the main thread; frames are read and decoded on a worker thread.
 */
private class QrCamera(context: Context, private val onResult: (String) -> Unit) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val main = Handler(Looper.getMainLooper())
    private val delivered = AtomicBoolean(false)
    private var thread: HandlerThread? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var preview: Surface? = null

    @SuppressLint("MissingPermission") // QrScannerView composes the camera only once CAMERA is granted.
    fun start(texture: SurfaceTexture) {
        if (thread != null) return
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: return
        val map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        // A small frame is plenty for a QR code at arm's length and keeps decoding quick.
        val frameSize = map.getOutputSizes(ImageFormat.YUV_420_888).minByOrNull { abs(it.width * it.height - 640 * 480) } ?: return
        val worker = HandlerThread("qr-scanner").also { it.start() }
        thread = worker
        texture.setDefaultBufferSize(frameSize.width, frameSize.height)
        val previewSurface = Surface(texture).also { preview = it }
        val imageReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 2).also { reader = it }
        imageReader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            val width = image.width
            val height = image.height
            val luma = try {
                // The Y plane has a pixel stride of 1; rows may be padded to rowStride.
                val plane = image.planes[0]
                val buffer = plane.buffer
                val out = ByteArray(width * height)
                for (row in 0 until height) {
                    buffer.position(row * plane.rowStride)
                    buffer.get(out, row * width, width)
                }
                out
            } finally {
                image.close()
            }
            if (delivered.get()) return@setOnImageAvailableListener
            val text = decodeQrFrame(luma, width, height) ?: return@setOnImageAvailableListener
            if (delivered.compareAndSet(false, true)) main.post { onResult(text) }
        }, Handler(worker.looper))
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Stopped (or restarted) while the camera was opening.
                if (thread !== worker) return camera.close()
                device = camera
                @Suppress("DEPRECATION") // the SessionConfiguration form needs API 28; minSdk is 26.
                camera.createCaptureSession(listOf(previewSurface, imageReader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        if (thread !== worker) return s.close()
                        session = s
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(previewSurface)
                            addTarget(imageReader.surface)
                            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        }.build()
                        s.setRepeatingRequest(request, null, main)
                    }

                    override fun onConfigureFailed(s: CameraCaptureSession) = Unit
                }, main)
            }

            override fun onDisconnected(camera: CameraDevice) = camera.close()

            override fun onError(camera: CameraDevice, error: Int) = camera.close()
        }, main)
    }

    fun stop() {
        val worker = thread ?: return
        thread = null
        session?.close()
        device?.close()
        preview?.release()
        // Closed on the worker, after any frame it is reading.
        val r = reader
        Handler(worker.looper).post { r?.close() }
        worker.quitSafely()
        session = null
        device = null
        reader = null
        preview = null
    }
}
