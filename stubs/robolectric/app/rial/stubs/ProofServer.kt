/*
 * STAND-IN for the proof server, which can't be had here: a small working replacement on the JDK's
 * HTTP server, on a free local port. It accepts the API keys that it is given at its start (Bearer),
 * keeps each proof it receives under a new id, and verifies a stored proof by checking that its proof
 * string binds its commitment and signature the way ProofGenerator makes it.
 */
package app.rial.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ProofServer(private val keys: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val proofs = ConcurrentHashMap<String, JSONObject>()
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/health") { it.reply(200, JSONObject().put("status", "ok")) }
        server.createContext("/v1/health") { authorized(it) { it.reply(200, JSONObject().put("status", "ok")) } }
        server.createContext("/api/v1/health") { authorized(it) { it.reply(200, JSONObject().put("status", "ok")) } }
        server.createContext("/api/v1/proofs") { exchange -> authorized(exchange) { proofs(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun proofs(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/proofs").trim('/')
        when {
            exchange.requestMethod == "POST" && path.isEmpty() -> {
                val proof = JSONObject(exchange.requestBody.bufferedReader().readText())
                val id = UUID.randomUUID().toString()
                proofs[id] = proof
                exchange.reply(201, JSONObject().put("proof_id", id).put("verification_url", "$baseUrl/api/v1/proofs/$id/verify"))
            }
            exchange.requestMethod == "GET" && path.endsWith("/verify") -> {
                val proof = proofs[path.removeSuffix("/verify")]
                    ?: return exchange.reply(404, JSONObject().put("error", "Unknown proof"))
                val commitment = proof.getString("commitment")
                val signature = proof.getString("signature")
                val valid = proof.getString("proof") == "zk_proof_v1:${commitment.take(32)}:${signature.take(32)}"
                val inputs = proof.getJSONObject("public_inputs")
                exchange.reply(
                    200, JSONObject()
                        .put("valid", valid)
                        .put("timestamp", inputs.optLong("timestamp"))
                        .put("has_location", inputs.optBoolean("has_location"))
                        .put("has_attestation", inputs.optBoolean("has_attestation"))
                        .put("message", if (valid) "Proof verified" else "Proof does not bind its commitment and signature")
                )
            }
            else -> exchange.reply(404, JSONObject().put("error", "Not found"))
        }
    }

    private fun authorized(exchange: HttpExchange, handle: () -> Unit) {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            key == null || key.length < 10 -> exchange.reply(401, JSONObject().put("error", "Invalid API key format"))
            key !in keys -> exchange.reply(401, JSONObject().put("error", "Invalid API key"))
            else -> handle()
        }
    }

    private fun HttpExchange.reply(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server that accepts the given keys and points the sample app at it (system property rial.baseUrl). */
        fun forApp(vararg keys: String): ProofServer =
            ProofServer(keys.toSet()).also { System.setProperty("rial.baseUrl", it.baseUrl) }
    }
}
