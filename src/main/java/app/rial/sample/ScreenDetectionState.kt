/*
 * Sealed states for one screen-detection run: idle, loading, a result with confidence and
 * explanation, or an error.
 */
package app.rial.sample

sealed class ScreenDetectionState {
    object Idle : ScreenDetectionState()
    object Loading : ScreenDetectionState()
    data class Success(
        val isScreen: Boolean,
        val confidence: Float,
        val explanation: String
    ) : ScreenDetectionState()
    data class Error(val message: String) : ScreenDetectionState()
}
