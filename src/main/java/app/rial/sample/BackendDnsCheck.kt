/*
 * Resolves every address for the configured backend host and reports up to three of them. The
 * scheme is stripped as in the other checks. An unresolvable host and any other error produce
 * failed checks.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * Check if the backend hostname can be resolved.
 */
internal suspend fun CoroutineScope.backendDnsCheck(): DiagnosticCheck {
    return try {
        val config = RialSDK.config
        val hostname = config.baseUrl.removePrefix("https://").removePrefix("http://")
        val addresses = InetAddress.getAllByName(hostname)
        // With five addresses, only the first three are joined with ", ", and a null hostAddress
        // prints as "unknown".
        DiagnosticCheck(
            name = "Backend DNS Lookup",
            passed = true,
            message = "$hostname \u2192 ${addresses.take(3).joinToString(", ") { it.hostAddress ?: "unknown" }}"
        )
    } catch (e: UnknownHostException) {
        // Recomputed because the try block's hostname is not in scope here.
        val config = RialSDK.config
        val hostname = config.baseUrl.removePrefix("https://").removePrefix("http://")
        DiagnosticCheck(
            name = "Backend DNS Lookup",
            passed = false,
            message = "Cannot resolve: $hostname"
        )
    } catch (e: Exception) {
        // A null message prints as "Error: null".
        DiagnosticCheck(
            name = "Backend DNS Lookup",
            passed = false,
            message = "Error: ${e.message}"
        )
    }
}
