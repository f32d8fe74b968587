package app.rial.sdk.crypto

import android.location.Location

/**
 * Metadata bundled with an attested image.
 */
data class ImageMetadata(
    val timestamp: Long,
    val location: Location?,
    val deviceAttestation: String?,
    val imageHash: String
)
