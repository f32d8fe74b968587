/*
 * Diagnostics run states; Success carries the list of check results, Error only a message.
 */
package app.rial.sample

sealed class DiagnosticsState {
    object Idle : DiagnosticsState()
    object Loading : DiagnosticsState()
    data class Success(val checks: List<DiagnosticCheck>) : DiagnosticsState()
    data class Error(val message: String) : DiagnosticsState()
}
