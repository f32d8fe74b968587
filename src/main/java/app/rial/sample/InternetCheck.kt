/*
 * Probes internet reachability with a HEAD request to a fixed HTTPS host and turns the outcome
 * into an "Internet Connection" diagnostic. Network failures map to distinct failure messages by
 * exception type, so the function returns a result rather than throwing. Because it does blocking
 * I/O, a call on the Android main thread throws and is reported as a failed check.
 */
package app.rial.sample

import java.net.HttpURLConnection
import java.net.URL

fun internetCheck(): DiagnosticCheck {
    return try {
        val url = URL("https://www.google.com")
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "HEAD"
            // Timeouts are in milliseconds, so an unreachable host fails after about five seconds
            // per phase instead of hanging.
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("User-Agent", "RialSDK/1.0")
        }
        
        try {
            connection.connect()
            val responseCode = connection.responseCode
            // Only a 2xx status counts as connected. For example, a 503 gives a failed check even
            // though the host answered.
            val success = responseCode in 200..299
            DiagnosticCheck(
                name = "Internet Connection",
                passed = success,
                message = if (success) "Internet connection active" else "No internet connection"
            )
        } finally {
            // The connection is released whether the status read succeeds or throws.
            connection.disconnect()
        }
    } catch (e: java.net.UnknownHostException) {
        DiagnosticCheck("Internet Connection", false, "No internet: DNS lookup failed")
    } catch (e: java.net.SocketTimeoutException) {
        DiagnosticCheck("Internet Connection", false, "No internet: Connection timeout")
    } catch (e: java.io.IOException) {
        DiagnosticCheck("Internet Connection", false, "No internet: ${e.javaClass.simpleName}")
    } catch (e: Exception) {
        DiagnosticCheck("Internet Connection", false, "No internet: ${e.javaClass.simpleName}: ${e.message ?: "Unknown"}")
    }
}
