/*
 * STAND-IN for CameraX (androidx.camera.core): the camera is a device that Robolectric does not have.
 * Only the members that the app and SDK call. The camera "sees" a scene: the image file named by the
 * system property camera.scene, or a plain generated picture when none is named; takePicture writes
 * it to the output file as a real JPEG and calls back on the given executor.
 */
package androidx.camera.core

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class CameraSelector private constructor(internal val feature: String) {
    companion object {
        /**
         * CameraX picks the back camera by lens facing. This stub keeps a package feature name
         * instead.
         */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(PackageManager.FEATURE_CAMERA)
    }
}

abstract class UseCase {
    internal var bound = false
        set(value) {
            field = value
            if (value) onBound()
        }

    internal open fun onBound() {}
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(private val captureMode: Int) : UseCase() {

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setCaptureMode(mode: Int) = apply { captureMode = mode }

        fun build() = ImageCapture(captureMode)
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val saved = runCatching {
            check(bound) { "Not bound to a valid Camera" }
            val quality = if (captureMode == CAPTURE_MODE_MAXIMIZE_QUALITY) 95 else 80
            options.file.outputStream().use { Scene.frame().compress(Bitmap.CompressFormat.JPEG, quality, it) }
        }
        executor.execute {
            saved.fold(
                { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) },
                { callback.onError(ImageCaptureException("Capture failed: ${it.message}", it)) }
            )
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

class Preview private constructor() : UseCase() {
    /** The stand-in hands each frame of the scene to the surface provider as a bitmap. */
    fun interface SurfaceProvider {
        /**
         * CameraX hands the provider a SurfaceRequest to fill. This stub passes a finished Bitmap.
         */
        fun onSurfaceRequested(frame: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
        if (bound) onBound()
    }

    override fun onBound() {
        surfaceProvider?.onSurfaceRequested(Scene.frame())
    }
}

/** What the camera sees. */
internal object Scene {
    fun frame(): Bitmap {
        val path = System.getProperty("camera.scene") ?: return generated()
        return BitmapFactory.decodeFile(path) ?: throw IllegalStateException("Cannot read scene $path")
    }

    // A plain outdoor picture: sky, ground and a sun.
    private fun generated(): Bitmap {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        for (y in 0 until 300) {
            paint.color = Color.rgb(90 + y / 4, 150 + y / 5, 235)
            canvas.drawRect(0f, y.toFloat(), 640f, y + 1f, paint)
        }
        paint.color = Color.rgb(60, 140, 50)
        canvas.drawRect(0f, 300f, 640f, 480f, paint)
        paint.color = Color.rgb(250, 210, 40)
        canvas.drawCircle(500f, 90f, 50f, paint)
        paint.color = Color.rgb(120, 70, 30)
        canvas.drawRect(120f, 220f, 260f, 360f, paint)
        return bitmap
    }
}
