package app.rial.sample

/**
 * One diagnostic result; status true means the check passed, and message explains it.
 */
data class DiagnosticCheck(
    val name: String,
    val status: Boolean,
    val message: String
)
