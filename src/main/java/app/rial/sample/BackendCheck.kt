package app.rial.sample

import app.rial.sdk.RialSDK
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * Check if the backend API server is reachable.
 */
internal suspend fun CoroutineScope.backendCheck(): DiagnosticCheck {
    return try {
        val config = RialSDK.config
        val hostname = config.baseUrl.removePrefix("https://").removePrefix("http://")

        // First get the IP address
        val address = try {
            // The resolved address is used only in the success message.
            InetAddress.getByName(hostname)
        } catch (e: UnknownHostException) {
            // Returns from apiKeyCheck's sibling function itself, skipping the HTTP request
            // entirely.
            return DiagnosticCheck(
                name = "Backend Connectivity",
                passed = false,
                message = "Cannot resolve backend hostname: $hostname"
            )
        }

        // Try to connect to the backend health endpoint
        val url = URL("https://$hostname/health")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("User-Agent", "RialSDK/1.0")
        }

        try {
            connection.connect()
            // Read once and reused in both branches.
            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                DiagnosticCheck(
                    name = "Backend Connectivity",
                    passed = true,
                    message = "Connected to backend (${address.hostAddress})"
                )
            } else {
                DiagnosticCheck(
                    name = "Backend Connectivity",
                    passed = false,
                    message = "Backend returned status code: $responseCode"
                )
            }
        } finally {
            // Releases the connection whether the request succeeded or threw.
            connection.disconnect()
        }
    } catch (e: SocketTimeoutException) {
        // Must precede the IOException branch, since SocketTimeoutException is a subclass and
        // would otherwise get the generic message.
        DiagnosticCheck(
            name = "Backend Connectivity",
            passed = false,
            message = "Cannot reach backend: Connection timeout"
        )
    } catch (e: IOException) {
        // Covers other I/O failures, such as refused connections or TLS errors, by class name.
        DiagnosticCheck(
            name = "Backend Connectivity",
            passed = false,
            message = "Cannot reach backend: ${e.javaClass.simpleName}"
        )
    } catch (e: Exception) {
        // Non-I/O failures include the message, or "Unknown" when it is null.
        DiagnosticCheck(
            name = "Backend Connectivity",
            passed = false,
            message = "Cannot reach backend: ${e.javaClass.simpleName}: ${e.message ?: "Unknown"}"
        )
    }
}
