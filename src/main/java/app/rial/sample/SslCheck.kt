/*
 * Checks that an HTTPS handshake with a fixed host succeeds and reports the negotiated cipher
 * suite as an "SSL/TLS" diagnostic. Any SSL or other exception becomes a failed result instead of
 * propagating.
 */
package app.rial.sample

import java.net.URL

import javax.net.ssl.HttpsURLConnection

fun sslCheck(): DiagnosticCheck {
    return try {
        val url = URL("https://www.google.com")
        val connection = url.openConnection() as HttpsURLConnection
        connection.apply {
            requestMethod = "HEAD"
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("User-Agent", "RialSDK/1.0")
        }
        
        try {
            connection.connect()
            // cipherSuite is read after connect() because it is only available once the handshake
            // has completed. Before that it throws IllegalStateException.
            val cipherSuite = connection.cipherSuite
            connection.disconnect()
            DiagnosticCheck(
                name = "SSL/TLS",
                passed = true,
                message = "HTTPS working, Cipher: ${cipherSuite ?: "unknown"}"
            )
        } finally {
            connection.disconnect()
        }
    } catch (e: javax.net.ssl.SSLException) {
        DiagnosticCheck("SSL/TLS", false, "SSL error: ${e.javaClass.simpleName}")
    } catch (e: Exception) {
        DiagnosticCheck("SSL/TLS", false, "Error: ${e.javaClass.simpleName}")
    }
}
