/*
 * Sends an authenticated GET to the backend's /api/v1/health path and turns the HTTP outcome into
 * a DiagnosticCheck. The base URL and API key come from RialSDK.config, and the key travels as a
 * Bearer token. A 200 passes, a 401 is split by its error body into a key-format or rejected-key
 * message, and any other status reports its code. Unknown hosts, timeouts and all other exceptions
 * become failed checks with their own messages.
 */
package app.rial.sample

import app.rial.sdk.RialSDK
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * Check if the configured API key is accepted by the backend.
 */
internal suspend fun CoroutineScope.apiKeyCheck(): DiagnosticCheck {
    return try {
        val config = RialSDK.config

        // Create a minimal test request to verify authentication
        val url = URL(
            (if (config.baseUrl.startsWith("http://") || config.baseUrl.startsWith("https://")) {
                config.baseUrl
            } else {
                "https://${config.baseUrl}"
            }) + "/api/v1/health"
        )

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Both timeouts are 10,000 ms, so a stalled backend fails within about 10 s per phase
            // through the SocketTimeoutException branch.
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            setRequestProperty("User-Agent", "RialSDK/1.0")
        }

        try {
            connection.connect()
            when (connection.responseCode) {
                // The message shows only the first 8 characters of the key.
                HttpURLConnection.HTTP_OK -> DiagnosticCheck(
                    name = "API Key Authentication",
                    passed = true,
                    message = "API key authenticated (${config.apiKey.take(8)}...)"
                )
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // errorStream can be null when there is no body, leaving errorBody null; use
                    // closes the reader after reading.
                    val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    // Comparing with true makes a null body fall through to the generic
                    // unauthorized message.
                    val errorMsg = if (errorBody?.contains("Invalid API key format") == true) {
                        "API key too short (needs 10+ chars)"
                    } else {
                        "Unauthorized - Invalid API key"
                    }
                    DiagnosticCheck(
                        name = "API Key Authentication",
                        passed = false,
                        message = errorMsg
                    )
                }
                else -> DiagnosticCheck(
                    name = "API Key Authentication",
                    passed = false,
                    message = "Backend returned status code: ${connection.responseCode}"
                )
            }
        } finally {
            // Runs on every path, including when connect or responseCode throws.
            connection.disconnect()
        }
    } catch (e: UnknownHostException) {
        // Listed before the generic Exception branch so that DNS failures get this specific
        // message.
        DiagnosticCheck(
            name = "API Key Authentication",
            passed = false,
            message = "Cannot reach backend to test API key"
        )
    } catch (e: SocketTimeoutException) {
        DiagnosticCheck(
            name = "API Key Authentication",
            passed = false,
            message = "Timeout while testing API key"
        )
    } catch (e: Exception) {
        // Reports only the exception class name, not its message.
        DiagnosticCheck(
            name = "API Key Authentication",
            passed = false,
            message = "Error testing API key: ${e.javaClass.simpleName}"
        )
    }
}
