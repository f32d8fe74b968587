package app.rial.sample

/**
 * One diagnostic result; passed true means the check passed, and message explains it.
 */
data class DiagnosticCheck(
    val name: String,
    val passed: Boolean,
    val message: String
)
