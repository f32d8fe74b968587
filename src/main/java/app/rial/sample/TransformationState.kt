/*
 * Sealed states for an image transformation: idle, loading, a finished result, or an error
 * message.
 */
package app.rial.sample

import android.graphics.Bitmap
import java.io.File

sealed class TransformationState {
    object Idle : TransformationState()
    object Loading : TransformationState()
    /**
     * The bitmap may be null, but the output file is always present.
     */
    data class Success(
        val bitmap: Bitmap?,
        val outputFile: File,
        val transformationType: String
    ) : TransformationState()
    data class Error(val message: String) : TransformationState()
}
