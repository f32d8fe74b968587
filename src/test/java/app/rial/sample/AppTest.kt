package app.rial.sample

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import app.rial.sdk.RialSDK
import app.rial.sdk.ai.AIScreenDetector
import app.rial.stubs.Phone
import app.rial.stubs.ProofServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val phone = Phone()

    @After
    fun noScene() {
        // The camera reads this property as its scene, so a scene set by one test must not reach
        // the next.
        System.clearProperty("camera.scene")
    }

    @Test
    fun splashGivesWayToTheFiveTabs() {
        // The first frame only as the clock moves, so that the splash is seen within its 2.5 s
        ShadowChoreographer.setPaused(true)
        phone.launch()
        // 100 ms is enough to draw a frame and well short of the 2.5 s splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Rial Sample"), phone.texts())
        phone.settle()
        assertTrue(phone.texts().containsAll(listOf("Capture", "Detect", "Transform", "Diagnostics", "Network", "Open Camera")))
        assertFalse("Rial Sample" in phone.texts())
    }

    @Test
    fun captureIsProvedAndTaggedWithTheProofId() {
        val activity = phone.start()
        phone.tap("Open Camera")
        assertEquals(listOf("Cancel", "Capture"), phone.texts())
        phone.tap("Capture")
        // Exactly one photo_ file must exist, so this test may capture only once.
        val photo = activity.cacheDir.listFiles()!!.single { it.name.startsWith("photo_") }
        // Lowercase hex SHA-256 of the saved file's bytes, as the Hash line shows it.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(photo.readBytes()).joinToString("") { "%02x".format(it) }
        assertTrue(phone.texts().containsAll(listOf("Hash: $hash", "Location: 52.37, 4.89")))
        assertTrue(phone.texts().any { it.startsWith("Attestation: attestation_v1:") })
        phone.tap("Submit Proof")
        val id = phone.texts().single { it.startsWith("Proof ID: ") }.removePrefix("Proof ID: ")
        assertTrue("Proof Submitted" in phone.texts())
        // The proof id is written into the photo's EXIF user comment, after the prefix
        // RIAL_PROOF:.
        assertEquals("RIAL_PROOF:$id", ExifInterface(photo.absolutePath).getAttribute(ExifInterface.TAG_USER_COMMENT))
        val verified = runBlocking { RialSDK.apiClient.verifyProof(id) }
        assertTrue(verified.valid && verified.hasLocation && verified.hasAttestation)
    }

    @Test
    fun refusedKeyGivesTheErrorCardAndCancelLeavesTheTab() {
        phone.start()
        // The server set up in proofServer accepts only YOUR_API_KEY, so submitting with this key
        // is refused with 401.
        RialSDK.initialize(RuntimeEnvironment.getApplication(), RialSDK.config.copy(apiKey = "WRONG_API_KEY"))
        phone.tap("Open Camera")
        phone.tap("Cancel")
        assertTrue("Take a photo to prove it" in phone.texts())
        phone.tap("Open Camera")
        phone.tap("Capture")
        phone.tap("Submit Proof")
        assertTrue(phone.texts().containsAll(listOf("Error", "Failed to submit proof: 401")))
    }

    @Test
    fun detectionTellsAScreenFromAScene() {
        val activity = phone.start()
        phone.tap("Detect")
        phone.tap("Detect Screen")
        assertTrue("Real Scene" in phone.texts())
        val display = screenScene()
        System.setProperty("camera.scene", display.absolutePath)
        phone.tap("Detect Screen")
        assertTrue("Screen Detected" in phone.texts())
        assertTrue(phone.texts().any { it.startsWith("⚠️ Screen detected") && "Regular pixel grid found (75%)" in it })
        // The same display picture must also be judged a screen in COMPREHENSIVE mode.
        assertTrue(runBlocking { activity.aiScreenDetector.detectScreen(display, AIScreenDetector.DetectionMode.COMPREHENSIVE) }.isScreen)
    }

    @Test
    fun eachTransformationShowsAndSavesItsPicture() {
        val activity = phone.start()
        phone.tap("Transform")
        fun run(label: String): Bitmap {
            phone.tap(label)
            assertEquals(2, phone.texts().count { it == label })
            val saved = phone.texts().single { it.startsWith("Saved to ") }.removePrefix("Saved to ")
            return BitmapFactory.decodeFile(File(activity.cacheDir, saved).absolutePath)
        }
        // (500, 90) is the centre of the sun in the generated scene, so a coloured pixel must come
        // out gray.
        val gray = run("Grayscale").getPixel(500, 90)
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray))
        val rotated = run("Rotate 90°")
        // The generated scene is 640×480, so a 90° turn gives 480×640.
        assertEquals(480 to 640, rotated.width to rotated.height)
        assertEquals(640, run("Sharpen").width)
    }

    @Test
    fun diagnosticsListSixteenChecksAsTheDeviceIs() {
        val activity = phone.start()
        phone.tap("Diagnostics")
        phone.tap("Run Diagnostics")
        val passing = checks()
        // 16 checks in all. Only the 13 named below are asserted one by one.
        assertEquals(16, passing.size)
        listOf("Camera Hardware", "Camera Permission", "Image Capture System", "Hardware Attestation", "Network State",
            "DNS Configuration", "Device Time", "Location Services", "Storage Access", "API Key Validation")
            .forEach { assertTrue(it, passing.getValue(it)) }
        // These three are expected to fail in this test environment.
        listOf("Backend Service", "Internet Access", "SSL/TLS Connection").forEach { assertFalse(it, passing.getValue(it)) }

        val app = RuntimeEnvironment.getApplication()
        listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT)
            .forEach { shadowOf(app.packageManager).setSystemFeature(it, false) }
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Replacing cacheDir with a plain file makes the storage check fail.
        activity.cacheDir.let { it.deleteRecursively(); it.writeText("not a folder") }
        phone.tap("Run Diagnostics")
        val failing = checks()
        listOf("Camera Hardware", "Camera Permission", "Image Capture System", "Storage Access")
            .forEach { assertFalse(it, failing.getValue(it)) }
        assertTrue(phone.texts().contains("✗ Image Capture System: Capture error: No available camera can be found"))
    }

    @Test
    fun networkTabListsItsSevenChecks() {
        phone.start()
        phone.tap("Network")
        phone.tap("Run Network Checks")
        assertEquals(
            listOf("Internet Connection", "DNS Resolution", "DNS Servers", "SSL/TLS", "Backend DNS Lookup",
                "Backend Connectivity", "API Key Authentication"),
            checks().keys.toList()
        )
        // Two of the seven checks pass here.
        assertTrue("2/7 checks passed" in phone.texts())
    }

    @Test
    fun apiKeyCheckTellsAGoodAShortAndAWrongKey() {
        val app = RuntimeEnvironment.getApplication()
        fun check(key: String): DiagnosticCheck {
            RialSDK.initialize(app, RialSDK.config.copy(apiKey = key))
            return runBlocking { apiKeyCheck() }
        }
        // A good key is shown only by its first 8 characters: YOUR_API_KEY becomes "YOUR_API...".
        assertEquals("API key authenticated (YOUR_API...)", check("YOUR_API_KEY").message)
        // "short" has 5 characters, below the 10 needed, and this result is compared whole.
        assertEquals(DiagnosticCheck("API Key Authentication", false, "API key too short (needs 10+ chars)"), check("short"))
        // The key is long enough but not accepted by the server.
        assertEquals("Unauthorized - Invalid API key", check("SOMEONE_ELSES_KEY").message)
    }

    /** Each check line, "✓ name: message" or "✗ name: message", as name to passed. */
    private fun checks(): Map<String, Boolean> = phone.texts().filter { it.startsWith("✓ ") || it.startsWith("✗ ") }
        .associate { it.substring(2).substringBefore(": ") to it.startsWith("✓") }

    /** A photo of a display: its grid of lit pixels, one in ten each way, below a dark bezel. */
    private fun screenScene(): File {
        // x = i % 210 and y = i / 210. Pixels are lit where both are multiples of 10 and y ≥ 20,
        // which gives 21 × 19 = 399 lit pixels. Rows 0 to 19 stay black as the bezel.
        val pixels = IntArray(210 * 210) { i -> if (i % 210 % 10 == 0 && i / 210 % 10 == 0 && i / 210 >= 20) Color.WHITE else Color.BLACK }
        return File(RuntimeEnvironment.getApplication().cacheDir, "display.png").apply {
            outputStream().use { Bitmap.createBitmap(pixels, 210, 210, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun proofServer() {
            // Runs once for the whole class, set up with the key YOUR_API_KEY.
            ProofServer.forApp("YOUR_API_KEY")
        }
    }
}
