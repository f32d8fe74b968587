/*
 * Builds a "DNS Servers" diagnostic from the DNS servers on the active network's link properties.
 * It passes when at least one server is configured, and any thrown exception becomes a failed
 * check instead of propagating.
 */
package app.rial.sample

import android.content.Context
import android.net.ConnectivityManager

fun dnsServersCheck(activity: MainActivity): DiagnosticCheck {
    return try {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        // The early return still produces the value of the try expression, so a missing network
        // yields a failed check and not an exception.
        if (linkProperties == null) {
            return DiagnosticCheck("DNS Servers", false, "Cannot retrieve network properties")
        }
        val dnsServers = linkProperties.dnsServers
        if (dnsServers.isNotEmpty()) {
            // Only the first three servers are listed, joined by ", ". For example, four
            // configured servers show three addresses. toString is used when hostAddress is null.
            val serverList = dnsServers.take(3).joinToString(", ") { it.hostAddress ?: it.toString() }
            DiagnosticCheck("DNS Servers", true, "Configured: $serverList")
        } else {
            DiagnosticCheck("DNS Servers", false, "No DNS servers configured")
        }
    } catch (e: Exception) {
        DiagnosticCheck("DNS Servers", false, "Error: ${e.message}")
    }
}
