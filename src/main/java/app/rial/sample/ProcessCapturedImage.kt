/*
 * Turns an image file that has already been written into a Captured state. It decodes the file,
 * gathers location and hardware attestation only when RialSDK.config enables them, and hashes the
 * file bytes with SHA-256, then bundles everything into ImageMetadata. Results and failures both
 * leave only through onStateChange, and nothing is rethrown.
 */
package app.rial.sample

import android.graphics.BitmapFactory
import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider
import java.io.File
import java.security.MessageDigest

suspend fun processCapturedImage(
    file: File,
    activity: MainActivity,
    onStateChange: (CaptureState) -> Unit,
) {
    try {
        // Load bitmap
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)

        // Create metadata
        val config = RialSDK.config

        // Get location if available
        val locationProvider = LocationProvider(activity)
        // Location is awaited before the timestamp is read, so the timestamp falls after the
        // lookup finishes. A disabled proof leaves null in the metadata.
        val location =
            if (config.enableLocationProof) {
                locationProvider.getCurrentLocation()
            } else {
                null
            }

        // Get device attestation if enabled
        val timestamp = System.currentTimeMillis()
        val deviceAttestation =
            if (config.enableHardwareAttestation) {
                RialSDK.keystoreManager.generateAttestation()
            } else {
                null
            }

        // Generate image hash
        val imageHash =
            file.inputStream().use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(8192)
                var bytesRead = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop, and only the bytes
                // actually read are fed to the digest.
                while (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead)
                    bytesRead = input.read(buffer)
                }
                // The 32 digest bytes become 64 lowercase hex characters, and a byte of -1 prints
                // as ff.
                digest.digest().joinToString("") { "%02x".format(it) }
            }

        val metadata =
            ImageMetadata(
                timestamp = timestamp,
                location = location,
                deviceAttestation = deviceAttestation,
                imageHash = imageHash,
            )

        onStateChange(CaptureState.Captured(file, bitmap, metadata))
    } catch (e: Exception) {
        onStateChange(CaptureState.Error("Failed to process image: ${e.message}"))
    }
}
