/*
 * Captures one photo from the back camera into a given file and pairs it with a timestamp, an
 * optional location, an optional device attestation and a SHA-256 hex digest of the saved bytes.
 * captureImage reads RialSDK.config and fetches the location before the shot. It then suspends on
 * captureImageInternal, which binds a CameraX capture use case to the context's lifecycle and
 * resumes from the save callback. Once the file is written, it is hashed, and all the values are
 * packed into ImageMetadata inside a CaptureResult. Capture fails unless the context passed in is
 * a LifecycleOwner.
 */
package app.rial.sdk.capture

import android.content.Context
import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import androidx.camera.core.ImageCapture as CameraImageCapture

/**
 * Internal image capture implementation
 */
class ImageCapture(private val context: Context) {

    private val locationProvider = LocationProvider(context)

    /**
     * Location and timestamp come before the shot, while the hash is computed only after the save
     * callback resumes, so the whole written file is hashed. A capture failure is thrown from
     * here, and no metadata is built.
     */
    suspend fun captureImage(outputFile: File): CaptureResult {
        val config = RialSDK.config

        // Gather location if enabled
        val location = if (config.enableLocationProof) {
            locationProvider.getCurrentLocation()
        } else null

        // Wall-clock milliseconds taken after the location lookup ends and before the shutter, so
        // a slow location fix shifts this value away from the actual exposure time.
        val timestamp = System.currentTimeMillis()

        // Capture the image
        val imageUri = captureImageInternal(outputFile)

        // Generate device attestation if enabled
        val deviceAttestation = if (config.enableHardwareAttestation) {
            generateDeviceAttestation()
        } else null

        // Compute SHA-256 hash of the image
        val imageHash = computeImageHash(outputFile)

        val metadata = ImageMetadata(
            timestamp = timestamp,
            location = location,
            deviceAttestation = deviceAttestation,
            imageHash = imageHash
        )

        return CaptureResult(imageUri = imageUri, metadata = metadata)
    }

    private suspend fun captureImageInternal(outputFile: File): Uri =
        suspendCancellableCoroutine { continuation ->
            try {
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                // get() blocks the calling thread until the camera provider is ready.
                val cameraProvider = cameraProviderFuture.get()

                val imageCapture = CameraImageCapture.Builder()
                    .setCaptureMode(CameraImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()

                // Unbind any existing use cases
                cameraProvider.unbindAll()

                // Select back camera
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Bind to the lifecycle of the calling context
                val lifecycleOwner = context as? LifecycleOwner
                    ?: throw IllegalStateException("Context must be a LifecycleOwner")

                // A non-LifecycleOwner context throws before this call, and that exception is
                // passed on through the catch below.
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    imageCapture
                )

                // Take picture
                val outputOptions = CameraImageCapture.OutputFileOptions.Builder(outputFile).build()

                imageCapture.takePicture(
                    outputOptions,
                    ContextCompat.getMainExecutor(context),
                    object : CameraImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(output: CameraImageCapture.OutputFileResults) {
                            // Releasing every bound use case after each result means the next call
                            // starts with no camera still bound.
                            cameraProvider.unbindAll()
                            continuation.resumeWith(Result.success(Uri.fromFile(outputFile)))
                        }

                        override fun onError(exception: ImageCaptureException) {
                            cameraProvider.unbindAll()
                            continuation.resumeWith(Result.failure(exception))
                        }
                    }
                )
            } catch (e: Exception) {
                // Covers any failure before takePicture registers its callback, such as provider
                // setup or binding, so the caller gets that exception.
                continuation.resumeWith(Result.failure(e))
            }
        }

    private fun generateDeviceAttestation(): String {
        val keystoreManager = RialSDK.keystoreManager
        return keystoreManager.generateAttestation()
    }

    private fun computeImageHash(file: File): String {
        return FileInputStream(file).use { inputStream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read returns -1 at end of stream, which ends the loop. For example, a 20000-byte
            // file is read in chunks of 8192, 8192 and 3616 bytes.
            while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                digest.update(buffer, 0, bytesRead)
            }
            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex characters, so the 32-byte digest yields 64
            // characters.
            hashBytes.joinToString("") { "%02x".format(it) }
        }
    }
}
