package app.rial.sdk

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import app.rial.sdk.api.RialApiClient
import app.rial.sdk.attestation.AttestationResult
import app.rial.sdk.attestation.CameraSourceVerifier
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.attestation.SourceVerificationResult
import app.rial.sdk.capture.ImageCapture
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider
import app.rial.sdk.transformations.ImageTransformer
import app.rial.sdk.transformations.ImageTransformer.Transformation
import app.rial.stubs.Phone
import app.rial.stubs.ProofServer
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun jpeg(name: String, exif: Map<String, String> = emptyMap()) = File(app.cacheDir, name).apply {
        // Every file has the same blank 640×480 picture. Only the name and EXIF differ.
        outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Without tags, no EXIF is written, so such a file lacks a camera make and model.
        if (exif.isNotEmpty()) ExifInterface(absolutePath).run { exif.forEach { (tag, value) -> setAttribute(tag, value) }; saveAttributes() }
    }

    private fun metadata(file: File) = ImageMetadata(
        System.currentTimeMillis(), null, RialSDK.keystoreManager.generateAttestation(),
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    )

    /**
     * Local time in the EXIF date form. ago is in milliseconds, and 600_000 is ten minutes.
     */
    private fun exifNow(ago: Long = 0) = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - ago))

    private val camera = mapOf(ExifInterface.TAG_MAKE to "Rial", ExifInterface.TAG_MODEL to "One")

    @Test
    fun proofIsSignedWithTheDeviceKeys() = runBlocking {
        val photo = jpeg("IMG_1.jpg", camera + (ExifInterface.TAG_DATETIME_ORIGINAL to exifNow()))
        val metadata = metadata(photo)
        val proof = RialSDK.proofGenerator.generateProof(metadata)
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(RialSDK.keystoreManager.getPublicKey())
            // The signature covers the commitment text, not the image hash.
            update(proof.commitment.toByteArray())
        }
        // The signature is hex, so each pair of characters decodes to one byte.
        assertTrue(verifier.verify(proof.signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        // Proof text is the prefix plus the first 32 characters of the commitment and of the
        // signature.
        assertEquals("zk_proof_v1:${proof.commitment.take(32)}:${proof.signature.take(32)}", proof.proof)
        assertEquals(true, proof.publicInputs["has_hardware_signature"])
        // device_public_key holds the first 64 Base64 characters of the key that a
        // HardwareAttestationManager reads.
        assertEquals(HardwareAttestationManager(app, null).getPublicKey()!!.take(64), proof.publicInputs["device_public_key"])
        // Without a Uri, no source check runs, so no source keys are present.
        assertFalse("source_verified" in proof.publicInputs)
        assertTrue(RialSDK.proofGenerator.verifyProof(proof, metadata.imageHash))
        // An empty signature, another image's hash, or another proof's signature must each fail
        // verification.
        assertFalse(RialSDK.proofGenerator.verifyProof(proof.copy(signature = ""), metadata.imageHash))
        assertFalse(RialSDK.proofGenerator.verifyProof(proof, metadata(jpeg("IMG_6.jpg", camera)).imageHash))
        val other = RialSDK.proofGenerator.generateProof(metadata(jpeg("IMG_7.jpg", camera)))
        assertFalse(RialSDK.proofGenerator.verifyProof(proof.copy(signature = other.signature), metadata.imageHash))

        val fromCamera = RialSDK.proofGenerator.generateProof(metadata, Uri.fromFile(photo)).publicInputs
        // A camera-named file with make, model and a fresh date is verified with confidence 0.95.
        assertEquals(true to 0.95, fromCamera["source_verified"] to fromCamera["source_confidence"])
        val screenshot = RialSDK.proofGenerator.generateProof(metadata, Uri.fromFile(jpeg("Screenshot_1.jpg"))).publicInputs
        assertEquals(false to "screenshot", screenshot["source_verified"] to screenshot["source_issue"])
    }

    @Test
    fun hardwareAttestationManagerSignsWithItsKey() = runBlocking {
        val manager = HardwareAttestationManager(app, null)
        assertTrue(manager.initialize() is AttestationResult.Success)
        // Robolectric reports no StrongBox until the feature is set. hasStrongBox reads the
        // feature on every call.
        assertFalse(manager.hasStrongBox())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        assertTrue(manager.hasStrongBox())
        val hash = "image hash".toByteArray()
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(manager.getPublicKey(), Base64.NO_WRAP)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey); update(hash) }
        assertTrue(verifier.verify(manager.signImageHash(hash)))
        // With a null project number, the result is NotConfigured without any network call.
        assertEquals(DeviceIntegrityResult.NotConfigured, manager.requestDeviceIntegrity(hash))
    }

    @Test
    fun cameraSourceVerifierTellsSourcesApart() {
        val verifier = CameraSourceVerifier(app)
        fun source(file: File) = verifier.verifyImageSource(Uri.fromFile(file))
        // The files differ only in name, so these results come from the file name alone.
        assertTrue(source(jpeg("screenshot_2026.jpg")) is SourceVerificationResult.Screenshot)
        assertTrue(source(jpeg("shutterstock_42.jpg")) is SourceVerificationResult.StockPhoto)
        val bare = jpeg("IMG_2.jpg")
        assertEquals(SourceVerificationResult.Suspicious("Missing camera make/model in EXIF data"), source(bare))
        val valid = source(jpeg("IMG_3.jpg", camera + (ExifInterface.TAG_DATETIME_ORIGINAL to exifNow())))
        assertEquals("camera", (valid as SourceVerificationResult.Valid).sourceType)

        // The file was modified just now, so it counts as recent. Ten minutes back it does not,
        // and neither does a fresh file whose EXIF capture date is ten minutes old.
        assertTrue(verifier.verifyRecentCapture(bare))
        bare.setLastModified(System.currentTimeMillis() - 600_000)
        assertFalse(verifier.verifyRecentCapture(bare))
        assertFalse(verifier.verifyRecentCapture(jpeg("IMG_4.jpg", camera + (ExifInterface.TAG_DATETIME_ORIGINAL to exifNow(600_000)))))
    }

    @Test
    fun apiClientSubmitsAndVerifiesProofs() = runBlocking {
        // This server has its own key and is stopped in finally, even when an assert fails.
        val server = ProofServer(setOf("SDK_TEST_KEY"))
        try {
            val client = RialApiClient(RialConfig("SDK_TEST_KEY", server.baseUrl))
            val metadata = metadata(jpeg("IMG_5.jpg"))
            val proof = RialSDK.proofGenerator.generateProof(metadata)
            // An empty path: submitting and verifying work here without an image file.
            val submitted = client.submitProof(File(""), proof)
            assertTrue(submitted.success)
            val verified = client.verifyProof(submitted.proofId!!)
            // The metadata has no location, so hasLocation must be false.
            assertTrue(verified.valid && verified.hasAttestation && !verified.hasLocation)
            assertEquals(metadata.timestamp, verified.timestamp)

            // A forged proof text is still stored and given an id, but it fails verification.
            val forged = client.submitProof(File(""), proof.copy(proof = "zk_proof_v1:forged"))
            assertFalse(client.verifyProof(forged.proofId!!).valid)
            assertEquals("Verification failed: 404", client.verifyProof("unknown").message)
            val refused = RialApiClient(RialConfig("OTHER_API_KEY", server.baseUrl)).submitProof(File(""), proof)
            assertEquals(false to "Failed to submit proof: 401", refused.success to refused.message)
        } finally {
            server.stop()
        }
    }

    @Test
    fun transformerComputesEachResult() {
        val transformer = ImageTransformer()
        val picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply {
            // (200, 100, 50) gives gray 124, as computed in Grayscale.
            eraseColor(Color.rgb(200, 100, 50))
            setPixel(0, 0, Color.BLUE)
        }
        val gray = transformer.apply(picture, Transformation.Grayscale).getPixel(1, 1)
        assertEquals(Color.rgb(124, 124, 124), gray)

        val rotated = transformer.apply(picture, Transformation.Rotate(90))
        assertEquals(2 to 4, rotated.width to rotated.height)
        // The blue pixel at (0, 0) lands at the top right, (1, 0), after a clockwise turn.
        assertEquals(Color.BLUE, rotated.getPixel(1, 0))

        // The left three columns are 100 and the right three are 150. At (2, 2): 5·100 − (100 +
        // 150 + 100 + 100) = 50. At (3, 2): 5·150 − (100 + 150 + 150 + 150) = 200.
        val edge = Bitmap.createBitmap(IntArray(36) { if (it % 6 < 3) Color.rgb(100, 100, 100) else Color.rgb(150, 150, 150) }, 6, 6, Bitmap.Config.ARGB_8888)
        val sharpened = transformer.apply(edge, Transformation.Sharpen)
        assertEquals(50, Color.red(sharpened.getPixel(2, 2)))
        assertEquals(200, Color.red(sharpened.getPixel(3, 2)))

        val file = File(app.cacheDir, "out.jpg")
        transformer.save(rotated, file)
        assertEquals(2, BitmapFactory.decodeFile(file.absolutePath).width)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun captureImageRecordsTheDeviceMetadata() {
        val activity = Phone().launch()
        val file = File(activity.cacheDir, "capture.jpg")
        // The capture's callbacks are posted to the main looper, so the looper is idled until the
        // capture completes instead of blocking.
        val capture = CoroutineScope(Dispatchers.Main).async { ImageCapture(activity).captureImage(file) }
        while (!capture.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        val metadata = capture.getCompleted().metadata
        assertEquals(metadata(file).imageHash, metadata.imageHash)
        assertEquals(52.37, metadata.location!!.latitude, 0.0)
        assertEquals(RialSDK.keystoreManager.generateAttestation(), metadata.deviceAttestation)
        // The form is "attestation_v1:", 64 hex characters, then ":android:hardware_backed".
        assertTrue(metadata.deviceAttestation!!.matches(Regex("attestation_v1:[0-9a-f]{64}:android:hardware_backed")))
        assertEquals("EC", RialSDK.keystoreManager.getAttestationCertificateChain().single().publicKey.algorithm)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { time = System.currentTimeMillis() - 120_000 })
        // A GPS fix two minutes old, with no other fix, gives null.
        assertNull(runBlocking { LocationProvider(app).getCurrentLocation() })
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 1.5 })
        assertEquals(1.5, runBlocking { LocationProvider(app).getCurrentLocation() }!!.latitude, 0.0)
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Without fine location permission there is no location, even with a last known fix
        // present.
        assertNull(runBlocking { LocationProvider(app).getCurrentLocation() })
    }
}
