/*
 * Sends proofs to the Rial server and asks it to verify them, over HTTPS by default. submitProof
 * posts a JSON payload, and verifyProof makes a GET request for a proof id. Each call adds the
 * host scheme if needed, sets a bearer API key header and runs a blocking OkHttp call on the IO
 * dispatcher. The reply is mapped to a response data class, with success bodies parsed and error
 * bodies reduced to the status code.
 */
package app.rial.sdk.api

import app.rial.sdk.RialConfig
import app.rial.sdk.crypto.ZKProof
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * RialApiClient - HTTP client for Rial server API
 */
class RialApiClient(private val config: RialConfig) {

    /**
     * One client is shared by both calls; connecting, reading and writing each time out after 30
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Submit ZK proof to Rial server
     */
    suspend fun submitProof(
        imageFile: File,
        proof: ZKProof
    ): SubmitProofResponse = withContext(Dispatchers.IO) {
        // The image_hash entry is copied from the public inputs to the top level; if the map lacks
        // that key, org.json drops the null value and the field is left out.
        val payload = JSONObject().apply {
            put("commitment", proof.commitment)
            put("signature", proof.signature)
            put("proof", proof.proof)
            put("public_inputs", JSONObject(proof.publicInputs))
            put("image_hash", proof.publicInputs["image_hash"])
        }

        val baseUrl = if (config.baseUrl.startsWith("http://") || config.baseUrl.startsWith("https://")) {
            config.baseUrl
        } else {
            "https://${config.baseUrl}"
        }

        val request = Request.Builder()
            .url("$baseUrl/api/v1/proofs")
            .header(
                "Authorization",
                "Bearer ${config.apiKey}"
            )
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute() blocks the thread, which is why the call runs on Dispatchers.IO; any
        // IOException it throws reaches the caller uncaught.
        val response = client.newCall(request).execute()
        
        if (response.isSuccessful) {
            // A missing body parses as an empty object, so optString yields "" rather than null
            // for absent ids.
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)
            
            SubmitProofResponse(
                success = true,
                proofId = json.optString("proof_id"),
                verificationUrl = json.optString("verification_url"),
                message = "Proof submitted successfully"
            )
        } else {
            // Only the HTTP status code is reported; the error body is closed unread.
            response.close()
            // For example, a 401 reply yields "Failed to submit proof: 401"; the status code can
            // still be read after close().
            SubmitProofResponse(
                success = false,
                proofId = null,
                verificationUrl = null,
                message = "Failed to submit proof: ${response.code}"
            )
        }
    }

    /**
     * Verify proof on server
     */
    suspend fun verifyProof(
        proofId: String
    ): VerifyProofResponse = withContext(Dispatchers.IO) {
        val baseUrl = if (config.baseUrl.startsWith("http://") || config.baseUrl.startsWith("https://")) {
            config.baseUrl
        } else {
            "https://${config.baseUrl}"
        }

        // The proofId is placed into the path unencoded.
        val request = Request.Builder()
            .url("$baseUrl/api/v1/proofs/$proofId/verify")
            .header(
                "Authorization",
                "Bearer ${config.apiKey}"
            )
            .get()
            .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)

            // Absent fields default to false, 0 and "", so a successful reply never gives a null
            // timestamp.
            VerifyProofResponse(
                valid = json.optBoolean("valid"),
                timestamp = json.optLong("timestamp"),
                hasLocation = json.optBoolean("has_location"),
                hasAttestation = json.optBoolean("has_attestation"),
                message = json.optString("message")
            )
        } else {
            response.close()
            VerifyProofResponse(
                valid = false,
                timestamp = null,
                hasLocation = false,
                hasAttestation = false,
                message = "Verification failed: ${response.code}"
            )
        }
    }
}
