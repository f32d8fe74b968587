package app.rial.sdk.capture

import android.net.Uri
import app.rial.sdk.crypto.ImageMetadata

/**
 * Result of image capture
 */
data class CaptureResult(
    val imageUri: Uri,
    val metadata: ImageMetadata
)
