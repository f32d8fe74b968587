/*
 * Models a photo capture as a closed set of states, so a `when` over them can be exhaustive:
 * Captured and Verifying keep the file with an optional bitmap, Success the proof ids, Error a
 * message.
 */
package app.rial.sample

import android.graphics.Bitmap
import java.io.File

sealed class CaptureState {
    object Idle : CaptureState()
    object Loading : CaptureState()
    object Capturing : CaptureState()
    data class Captured(
        val file: File,
        val bitmap: Bitmap?,
        val metadata: Any?
    ) : CaptureState()
    data class Verifying(
        val file: File,
        val bitmap: Bitmap?
    ) : CaptureState()
    data class Success(
        val proofId: String,
        val timestamp: String,
        val verificationUrl: String?
    ) : CaptureState()
    data class Error(val message: String) : CaptureState()
}
