/*
 * Drives verification of a captured image. It reports Loading, generates a proof from the capture
 * metadata, and submits the file and proof through the SDK's API client. On success it tags the
 * image's EXIF with the proof id and reports Success with a formatted timestamp. Thrown exceptions
 * and server-reported failures both end in an Error state.
 */
package app.rial.sample

import android.util.Log

import androidx.exifinterface.media.ExifInterface

import app.rial.sdk.RialSDK
import app.rial.sdk.crypto.ImageMetadata

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun verifyImage(
    onStateChange: (CaptureState) -> Unit,
    metadata: Any?,
    file: File
) {
    try {
        onStateChange(CaptureState.Loading)
        
        // metadata arrives untyped, so a null or non-ImageMetadata value becomes an "Invalid
        // metadata" Error through the outer catch.
        val imageMetadata = metadata as? ImageMetadata
            ?: throw IllegalStateException("Invalid metadata")

        val proofGenerator = RialSDK.proofGenerator
        val proof = proofGenerator.generateProof(imageMetadata)
        
        val response = RialSDK.apiClient.submitProof(file, proof)
        
        if (response.success) {
            // A successful response without an id still proceeds, using "unknown" in both the EXIF
            // tag and the Success state.
            val proofId = response.proofId ?: "unknown"
            try {
                val exif = ExifInterface(file.absolutePath)
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "RIAL_PROOF:$proofId")
                exif.saveAttributes()
            } catch (e: Exception) {
                Log.w("RialSDK", "Failed to write EXIF metadata: ${e.message}")
            }

            // The timestamp records when verification finished, not when the image was captured.
            // Month names follow the device locale.
            val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault())
            val timestamp = dateFormat.format(Date())

            onStateChange(
                CaptureState.Success(
                    proofId = proofId,
                    timestamp = timestamp,
                    verificationUrl = response.verificationUrl
                )
            )
        } else {
            onStateChange(CaptureState.Error(response.message))
        }
    } catch (e: Exception) {
        onStateChange(CaptureState.Error(e.message ?: "Unknown error"))
    }
}
