/*
 * Tests general DNS by resolving a fixed public hostname, independent of the SDK configuration.
 */
package app.rial.sample

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * Check if basic DNS resolution works.
 */
internal suspend fun CoroutineScope.dnsCheck(): DiagnosticCheck {
    return try {
        // On success, the message shows the resolved address.
        val address = InetAddress.getByName("www.google.com")
        DiagnosticCheck(
            name = "DNS Resolution",
            passed = true,
            message = "DNS working (google.com \u2192 ${address.hostAddress})"
        )
    } catch (e: UnknownHostException) {
        // Resolution failure means no hostname could be resolved.
        DiagnosticCheck(
            name = "DNS Resolution",
            passed = false,
            message = "DNS not working: Cannot resolve hostnames"
        )
    } catch (e: Exception) {
        // Other errors show their message, or "Unknown" when it is null.
        DiagnosticCheck(
            name = "DNS Resolution",
            passed = false,
            message = "DNS error: ${e.message ?: "Unknown"}"
        )
    }
}
