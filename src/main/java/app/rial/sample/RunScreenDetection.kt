/*
 * Captures a fresh photo into the activity's cache directory and runs the screen detector on it in
 * STANDARD mode. It reports Loading first, then either Success with the detector's verdict,
 * confidence and explanation, or Error.
 */
package app.rial.sample

import app.rial.sdk.ai.AIScreenDetector
import java.io.File

suspend fun runScreenDetection(
    activity: MainActivity,
    onStateChange: (ScreenDetectionState) -> Unit,
) {
    try {
        onStateChange(ScreenDetectionState.Loading)

        // First capture a photo
        val outputFile = File(activity.cacheDir, "detect_${System.currentTimeMillis()}.jpg")
        activity.imageCapture.captureImage(outputFile)

        // Run screen detection
        val detectionResult = activity.aiScreenDetector.detectScreen(
            outputFile,
            AIScreenDetector.DetectionMode.STANDARD,
        )

        onStateChange(
            ScreenDetectionState.Success(
                isScreen = detectionResult.isScreen,
                confidence = detectionResult.confidence,
                explanation = detectionResult.explanation,
            )
        )
    } catch (e: Exception) {
        // A null exception message becomes "Unknown error", so this path still hands the UI some
        // text.
        onStateChange(ScreenDetectionState.Error(e.message ?: "Unknown error"))
    }
}
