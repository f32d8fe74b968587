/*
 * Runs a Compose sample app that shows a splash, then five tabs: capture a photo through a
 * separate camera activity and submit proof of it, detect whether the camera sees a screen, apply
 * image transformations, run device diagnostics, and run network checks. Each tab keeps its own
 * sealed state in RialSampleApp. Work started on the composition's coroutine scope reports
 * progress through callbacks that assign that state, and Compose redraws the matching branch.
 * runDiagnostics runs sixteen checks in a fixed order, each catching its own exceptions so one
 * failure never stops the rest, then publishes the whole list at once.
 */
package app.rial.sample

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.rial.sdk.RialSDK
import app.rial.sdk.ai.AIScreenDetector
import app.rial.sdk.attestation.AttestationResult
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.capture.ImageCapture
import app.rial.sdk.crypto.ImageMetadata
import app.rial.sdk.location.LocationProvider
import app.rial.sdk.transformations.ImageTransformer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main activity for the sample app.
 */
class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the capturer is built on first use rather than while the activity is being
     * constructed, before it has a base context; in this class the diagnostics capture check is
     * what first touches it.
     */
    val imageCapture by lazy { ImageCapture(this) }
    /**
     * Lazy for the same reason as imageCapture: it takes the activity as its context.
     */
    val aiScreenDetector by lazy { AIScreenDetector(this) }
    /**
     * Built eagerly because, unlike the two lazy fields, its constructor takes no context.
     */
    val imageTransformer = ImageTransformer()

    /**
     * Each setter writes straight into the MutableState passed in, so any composable reading that
     * state recomposes.
     */
    companion object {
        // Setters of RialSampleApp's selectedTab and showSplash states, for SelectTab0..4 and splashDelay.
        fun setSelectedTab(selectedTab: MutableState<Int>, index: Int) {
            selectedTab.value = index
        }

        fun setShowSplash(showSplash: MutableState<Boolean>, value: Boolean) {
            showSplash.value = value
        }
    }

    /**
     * Requests permissions before setting content, so the prompt can appear while the splash is
     * showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every create, including recreation after rotation, because savedInstanceState is
        // not consulted; the platform shows no prompt for permissions already granted. Request
        // code 0 is the only identifier attached to the request.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), 0)
        // The MaterialTheme wrapper is what supplies the typography and colorScheme values read
        // throughout RialSampleApp.
        setContent { MaterialTheme { RialSampleApp() } }
    }

    /**
     * A splash until splashDelay hides it, then five tabs switched by SelectTab0..SelectTab4.
     */
    @Composable
    fun RialSampleApp() {
        // Both flags use remember rather than rememberSaveable, so a configuration change resets
        // them: the splash shows again and the tab returns to index 0.
        val showSplash = remember { mutableStateOf(true) }
        val selectedTab = remember { mutableStateOf(0) }
        // Keyed on Unit, so the effect starts once per entry into the composition rather than on
        // each recomposition, and its coroutine is cancelled if RialSampleApp leaves.
        LaunchedEffect(Unit) { splashDelay(showSplash) }
        if (showSplash.value) {
            Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("Rial Sample", style = MaterialTheme.typography.headlineLarge)
                CircularProgressIndicator()
            }
            // The early return means none of the state or launcher below is remembered until the
            // splash has been dismissed.
            return
        }
        // Every job launched from this scope is cancelled when RialSampleApp leaves the
        // composition, including capture processing, proof submission and diagnostics.
        val scope = rememberCoroutineScope()
        // Each tab owns one state variable, so switching tabs keeps each tab's last result until
        // it is run again.
        var captureState by remember { mutableStateOf<CaptureState>(CaptureState.Idle) }
        var detectionState by remember { mutableStateOf<ScreenDetectionState>(ScreenDetectionState.Idle) }
        var transformationState by remember { mutableStateOf<TransformationState>(TransformationState.Idle) }
        var diagnosticsState by remember { mutableStateOf<DiagnosticsState>(DiagnosticsState.Idle) }
        // The network tab reuses DiagnosticsState, so the same Checks renderer draws both
        // diagnostics and network results.
        var networkState by remember { mutableStateOf<DiagnosticsState>(DiagnosticsState.Idle) }
        // The launcher is registered during composition, and its callback receives whatever the
        // camera activity returns.
        val camera = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val path = result.data?.getStringExtra("captured_image_path")
            // A cancelled capture, or a result without the path extra, is ignored, and
            // captureState keeps its previous value.
            if (result.resultCode == RESULT_OK && path != null) {
                // The file path arrives as a string extra and is rebuilt into a File here; each
                // state the processing reports replaces captureState.
                scope.launch { processCapturedImage(File(path), this@MainActivity) { captureState = it } }
            }
        }
        // List position is the tab index: it must match the branches of the when over
        // selectedTab.value below, where index 4 falls into the else branch.
        val tabs = listOf(
            Triple("Capture", Icons.Default.AddCircle, SelectTab0(selectedTab)),
            Triple("Detect", Icons.Default.Search, SelectTab1(selectedTab)),
            Triple("Transform", Icons.Default.Edit, SelectTab2(selectedTab)),
            Triple("Diagnostics", Icons.Default.Build, SelectTab3(selectedTab)),
            Triple("Network", Icons.Default.Refresh, SelectTab4(selectedTab)),
        )
        Scaffold(bottomBar = {
            NavigationBar {
                // Destructures each Triple into label, icon and the click handler built by
                // SelectTabN for that index.
                tabs.forEachIndexed { index, (label, icon, select) ->
                    NavigationBarItem(
                        selected = selectedTab.value == index,
                        onClick = select,
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }) { padding ->
            Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
                // Any index other than 0 to 3 shows the network tab through the else branch.
                when (selectedTab.value) {
                    0 -> {
                        // The explicit Intent starts CameraPreviewActivity, and its result comes
                        // back through the camera launcher above.
                        Button(onClick = { camera.launch(Intent(this@MainActivity, CameraPreviewActivity::class.java)) }) {
                            Text("Open Camera")
                        }
                        // Any CaptureState not matched by name, such as an in-progress one, falls
                        // into the else branch and shows a spinner.
                        when (val state = captureState) {
                            is CaptureState.Captured -> {
                                // The preview is drawn only when a bitmap exists, scaled into a
                                // full-width box 200 dp high.
                                state.bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(200.dp)) }
                                // A safe cast: if metadata is not an ImageMetadata, every field
                                // below reads null, so for example the hash line renders as "Hash:
                                // null".
                                val metadata = state.metadata as? ImageMetadata
                                Text("Hash: ${metadata?.imageHash}")
                                // The timestamp is treated as epoch milliseconds, and Date's
                                // toString formats it in the device's default time zone.
                                Text("Time: ${metadata?.timestamp?.let { java.util.Date(it) }}")
                                // Only the coordinates are shown; a missing location or missing
                                // metadata both print "none".
                                Text("Location: ${metadata?.location?.let { "${it.latitude}, ${it.longitude}" } ?: "none"}")
                                Text("Attestation: ${metadata?.deviceAttestation ?: "none"}")
                                // The uncast metadata and the captured file are passed on, and the
                                // submission's states replace the preview shown here.
                                Button(onClick = { scope.launch { verifyImage({ captureState = it }, state.metadata, state.file) } }) {
                                    Text("Submit Proof")
                                }
                            }
                            is CaptureState.Success -> ResultCard("Proof Submitted", Icons.Default.CheckCircle, false) {
                                // Proof ID and time are interpolated as is, so a null value prints
                                // as "null"; only the verification URL has a "none" fallback.
                                Text("Proof ID: ${state.proofId}")
                                Text("Time: ${state.timestamp}")
                                Text("Verification URL: ${state.verificationUrl ?: "none"}")
                            }
                            is CaptureState.Error -> ResultCard("Error", Icons.Default.Warning, true) { Text(state.message) }
                            is CaptureState.Idle -> Text("Take a photo to prove it")
                            else -> CircularProgressIndicator()
                        }
                    }
                    1 -> {
                        // Detection reports its states through the callback, which replaces
                        // detectionState.
                        Button(onClick = { scope.launch { runScreenDetection(this@MainActivity) { detectionState = it } } }) {
                            Text("Detect Screen")
                        }
                        // Idle and any other unmatched state draw nothing below the button.
                        when (val state = detectionState) {
                            is ScreenDetectionState.Loading -> CircularProgressIndicator()
                            is ScreenDetectionState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                            is ScreenDetectionState.Success -> ResultCard(
                                if (state.isScreen) "Screen Detected" else "Real Scene", Icons.Default.Search, state.isScreen
                            ) {
                                // Confidence is treated as a fraction and truncated, not rounded:
                                // 0.876 becomes 87.6, then 87, shown as "Confidence: 87%".
                                Text("Confidence: ${(state.confidence * 100).toInt()}%")
                                Text(state.explanation)
                            }
                            else -> {}
                        }
                    }
                    2 -> {
                        // Each pair makes one button; all three share a single
                        // transformationState, so the latest run's result replaces the previous
                        // one.
                        listOf(
                            "Grayscale" to ImageTransformer.Transformation.Grayscale,
                            "Rotate 90°" to ImageTransformer.Transformation.Rotate(90),
                            "Sharpen" to ImageTransformer.Transformation.Sharpen,
                        ).forEach { (label, transformation) ->
                            Button(onClick = { scope.launch { runTransformation(this@MainActivity, transformation) { transformationState = it } } }) {
                                Text(label)
                            }
                        }
                        // On success, the card title is the transformationType string carried in
                        // the state, not the button label.
                        when (val state = transformationState) {
                            is TransformationState.Loading -> CircularProgressIndicator()
                            is TransformationState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                            is TransformationState.Success -> ResultCard(state.transformationType, Icons.Default.Edit, false) {
                                state.bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(200.dp)) }
                                // Only the output file's name is shown, not its directory.
                                Text("Saved to ${state.outputFile.name}")
                            }
                            else -> {}
                        }
                    }
                    3 -> {
                        // Each press runs the full diagnostics pass again; its Loading state
                        // replaces the previous result.
                        Button(onClick = { scope.launch { runDiagnostics { diagnosticsState = it } } }) { Text("Run Diagnostics") }
                        Checks(diagnosticsState)
                    }
                    else -> {
                        // Network checks run without their own error handling here: Loading is set
                        // first, then the list replaces it once every check has returned.
                        Button(onClick = {
                            scope.launch {
                                networkState = DiagnosticsState.Loading
                                // All seven checks run one after another on a single IO dispatch,
                                // and the list order becomes the display order.
                                networkState = DiagnosticsState.Success(withContext(Dispatchers.IO) {
                                    listOf(
                                        internetCheck(), dnsCheck(), dnsServersCheck(this@MainActivity), sslCheck(),
                                        backendDnsCheck(), backendCheck(), apiKeyCheck()
                                    )
                                })
                            }
                        }) { Text("Run Network Checks") }
                        // Uses the same renderer as the diagnostics tab, since networkState has
                        // the same type.
                        Checks(networkState)
                    }
                }
            }
        }
    }

    /**
     * Wraps the content in a full-width card with a 16 dp top gap and delegates the inner layout
     * to ResultCardContent.
     */
    @Composable
    private fun ResultCard(title: String, icon: ImageVector, isError: Boolean, content: @Composable ColumnScope.() -> Unit) {
        Card(Modifier.fillMaxWidth().padding(top = 16.dp)) { ResultCardContent(content, icon, isError, title) }
    }

    /**
     * Idle and any other unmatched state render nothing.
     */
    @Composable
    private fun Checks(state: DiagnosticsState) {
        when (state) {
            is DiagnosticsState.Loading -> CircularProgressIndicator()
            is DiagnosticsState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is DiagnosticsState.Success -> {
                // The error flag is set whenever at least one check failed: with 5 of 7 passing
                // the title reads "5/7 checks passed", and the card is styled as an error.
                val passed = state.checks.count { it.passed }
                ResultCard("$passed/${state.checks.size} checks passed", Icons.Default.Build, passed < state.checks.size) {
                    // One line per check, in list order, marked ✓ or ✗ by its passed flag.
                    state.checks.forEach { Text("${if (it.passed) "✓" else "✗"} ${it.name}: ${it.message}") }
                }
            }
            else -> {}
        }
    }

    /**
     * Reports Loading, then a single Success holding sixteen checks in a fixed order. Only the
     * checks wrapped in withContext(Dispatchers.IO) leave the caller's dispatcher; the rest run
     * where the caller runs, which for rememberCoroutineScope is the main thread. That includes
     * the capture and location calls.
     */
    suspend fun runDiagnostics(onStateChange: (DiagnosticsState) -> Unit) {
        try {
            onStateChange(DiagnosticsState.Loading)

            // Insertion order here is the order the checks are displayed in.
            val diagnosticsList = mutableListOf<DiagnosticCheck>()

            // 1. Camera Hardware Check
            val cameraHardwareCheck = try {
                // The pass or fail result depends only on FEATURE_CAMERA_ANY. FEATURE_CAMERA is
                // the back camera, so a device with only an external camera passes with an empty
                // list after "Camera available: ".
                val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                val hasFront = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                val hasBack = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                
                if (hasCamera) {
                    val cameras = mutableListOf<String>()
                    if (hasBack) cameras.add("back")
                    if (hasFront) cameras.add("front")
                    // With both back and front cameras, the message reads "Camera available: back,
                    // front".
                    DiagnosticCheck("Camera Hardware", true, "Camera available: ${cameras.joinToString(", ")}")
                } else {
                    DiagnosticCheck("Camera Hardware", false, "No camera detected on device")
                }
            } catch (e: Exception) {
                DiagnosticCheck("Camera Hardware", false, "Error checking camera: ${e.message}")
            }
            diagnosticsList.add(cameraHardwareCheck)

            // 2. Camera Permission Check
            val cameraPermissionCheck = try {
                // Reads the current grant at run time, so it reflects whatever the user answered
                // to the request made in onCreate.
                val hasPermission = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                DiagnosticCheck(
                    "Camera Permission",
                    hasPermission,
                    if (hasPermission) "Camera permission granted" else "Camera permission not granted"
                )
            } catch (e: Exception) {
                DiagnosticCheck("Camera Permission", false, "Error checking permission: ${e.message}")
            }
            diagnosticsList.add(cameraPermissionCheck)

            // 3. Camera Generating Image Check
            val cameraGenerateCheck = try {
                // Try to create a test image file to verify camera can capture
                val testFile = File(cacheDir, "camera_test_${System.currentTimeMillis()}.jpg")
                // Success is judged by the file on disk afterward, not by anything this call
                // returns.
                imageCapture.captureImage(testFile)
                
                val fileExists = testFile.exists()
                // A missing file is given size 0 so the size arithmetic below needs no special
                // case.
                val fileSize = if (fileExists) testFile.length() else 0
                // The file is deleted whether or not the check passed; the result of delete is not
                // checked.
                testFile.delete() // Clean up test file
                
                // A file must both exist and be non-empty to pass. Sizes are integer kilobytes:
                // 1,536,000 bytes shows as 1500KB, and 700 bytes shows as 0KB yet still passes.
                val success = fileExists && fileSize > 0
                DiagnosticCheck(
                    "Image Capture System",
                    success,
                    if (fileExists) "Test image generated (${fileSize / 1024}KB)" else "Failed to generate image"
                )
            } catch (e: Exception) {
                DiagnosticCheck("Image Capture System", false, "Capture error: ${e.message}")
            }
            diagnosticsList.add(cameraGenerateCheck)

            // 4. Hardware Keys Check
            val hardwareKeysCheck = try {
                val sdkConfig = RialSDK.config
                // With hardware attestation turned off in the SDK config, the check counts as
                // passed instead of being skipped.
                if (!sdkConfig.enableHardwareAttestation) {
                    DiagnosticCheck("Hardware Attestation", true, "Disabled in settings")
                } else {
                    // The cloud project number may be null; the integrity step below depends on it
                    // being set.
                    val hardwareManager = HardwareAttestationManager(this@MainActivity, sdkConfig.cloudProjectNumber)
                    // Only a Failure from initialize fails the check; once initialization
                    // succeeds, the check passes regardless of the StrongBox or integrity outcome.
                    when (val initResult = hardwareManager.initialize()) {
                        is AttestationResult.Failure -> {
                            DiagnosticCheck(
                                "Hardware Attestation",
                                false,
                                "Initialization failed: ${initResult.error}"
                            )
                        }
                        is AttestationResult.Success -> {
                            // StrongBox support is only reported in the message and never affects
                            // pass or fail.
                            val canStrongBox = hardwareManager.hasStrongBox()
                            
                            // Check device integrity (Play Integrity)
                            val integrityStatus = if (sdkConfig.cloudProjectNumber != null) {
                                // Each run sends distinct throwaway bytes because of the
                                // timestamp, and every integrity outcome maps to a message rather
                                // than to a failure.
                                val testHash = "test_diagnostic_${System.currentTimeMillis()}".toByteArray()
                                when (hardwareManager.requestDeviceIntegrity(testHash)) {
                                    is DeviceIntegrityResult.Success -> "Play Integrity: ✓"
                                    is DeviceIntegrityResult.Error -> "Play Integrity: Failed"
                                    is DeviceIntegrityResult.NotConfigured -> "Play Integrity: Not configured"
                                }
                            } else {
                                "Play Integrity: No cloud project"
                            }
                            
                            DiagnosticCheck(
                                "Hardware Attestation",
                                true,
                                "Keys: ✓, StrongBox: $canStrongBox, $integrityStatus"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                DiagnosticCheck("Hardware Attestation", false, "Error: ${e.message}")
            }
            diagnosticsList.add(hardwareKeysCheck)

            // 5. DNS Check - Test DNS resolution
            val dnsCheck = withContext(Dispatchers.IO) {
                try {
                    // An unresolvable host throws, which the catch turns into a failed check; on
                    // success, only the number of resolved addresses is reported.
                    val addresses = InetAddress.getAllByName("www.google.com")
                    DiagnosticCheck("DNS Resolution", true, "DNS working: ${addresses.size} addresses resolved")
                } catch (e: Exception) {
                    DiagnosticCheck("DNS Resolution", false, "DNS failed: ${e.message}")
                }
            }
            diagnosticsList.add(dnsCheck)

            // 6. Backend Connectivity Check
            val backendCheck = withContext(Dispatchers.IO) {
                try {
                    // A plain GET with 10-second connect and read timeouts, double the 5 seconds
                    // used by the other HTTP checks.
                    val url = URL("https://api.backend.example/health")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.requestMethod = "GET"
                    
                    try {
                        val responseCode = connection.responseCode
                        // Any 2xx status counts as reachable; other codes still produce a failed
                        // check that carries the code, for example "Backend error (HTTP 503)".
                        val success = responseCode in 200..299
                        DiagnosticCheck(
                            "Backend Service",
                            success,
                            if (success) "Backend reachable (HTTP $responseCode)" else "Backend error (HTTP $responseCode)"
                        )
                    } finally {
                        // Disconnect sits in finally so the connection is released even when
                        // reading the response code throws.
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    DiagnosticCheck("Backend Service", false, "Backend unreachable: ${e.message}")
                }
            }
            diagnosticsList.add(backendCheck)

            // 7. Internet Access Check
            val internetCheck = withContext(Dispatchers.IO) {
                try {
                    // HEAD fetches only the status line and headers, with 5-second timeouts.
                    val connection = URL("https://www.google.com").openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.requestMethod = "HEAD"
                    
                    try {
                        // Only an exact 200 passes; any other final status fails with a generic
                        // message that leaves out the code.
                        val success = connection.responseCode == HttpURLConnection.HTTP_OK
                        DiagnosticCheck("Internet Access", success, if (success) "Internet connection available" else "Internet response error")
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    DiagnosticCheck("Internet Access", false, "No internet: ${e.message}")
                }
            }
            diagnosticsList.add(internetCheck)

            // 8. Network State Check
            val networkCheck = try {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetwork is null when there is no default network, and capabilities may
                // also be null, so both are required before any flag is read.
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                
                if (network != null && capabilities != null) {
                    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // VALIDATED means the system's own connectivity probe succeeded on this
                    // network; the check passes only when both INTERNET and VALIDATED are present.
                    val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    
                    // Wi-Fi wins when a network reports both transports, and anything else, such
                    // as Ethernet or VPN, is labeled "Other".
                    val type = when {
                        hasWifi -> "WiFi"
                        hasCellular -> "Cellular"
                        else -> "Other"
                    }
                    
                    DiagnosticCheck(
                        "Network State",
                        hasInternet && isValidated,
                        "Type: $type, Internet: $hasInternet, Validated: $isValidated"
                    )
                } else {
                    DiagnosticCheck("Network State", false, "No active network connection")
                }
            } catch (e: Exception) {
                DiagnosticCheck("Network State", false, "Error: ${e.message}")
            }
            diagnosticsList.add(networkCheck)

            // 9. DNS Server Configuration
            val dnsServerCheck = withContext(Dispatchers.IO) {
                try {
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val network = connectivityManager.activeNetwork
                    val linkProperties = connectivityManager.getLinkProperties(network)
                    
                    // A missing LinkProperties collapses to an empty list, which fails the check
                    // the same way as having no servers configured.
                    val dnsServers = linkProperties?.dnsServers?.map { it.hostAddress } ?: emptyList()
                    
                    if (dnsServers.isNotEmpty()) {
                        DiagnosticCheck("DNS Configuration", true, "DNS servers: ${dnsServers.joinToString(", ")}")
                    } else {
                        DiagnosticCheck("DNS Configuration", false, "No DNS servers configured")
                    }
                } catch (e: Exception) {
                    DiagnosticCheck("DNS Configuration", false, "Error: ${e.message}")
                }
            }
            diagnosticsList.add(dnsServerCheck)

            // 10. SSL/TLS Check
            val sslCheck = withContext(Dispatchers.IO) {
                try {
                    // The cast holds because the URL uses https. connect performs the TLS
                    // handshake without sending a request, and the cipher suite can only be read
                    // after it.
                    val url = URL("https://api.backend.example")
                    val connection = url.openConnection() as HttpsURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    
                    try {
                        connection.connect()
                        val cipherSuite = connection.cipherSuite
                        DiagnosticCheck("SSL/TLS Connection", true, "Secure connection established: $cipherSuite")
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    DiagnosticCheck("SSL/TLS Connection", false, "SSL error: ${e.message}")
                }
            }
            diagnosticsList.add(sslCheck)

            // 11. Network Proxy Check
            val proxyCheck = try {
                // Reads JVM system properties only, so this covers only a proxy exposed through
                // those properties. Both host and port must be set to report a proxy, and both
                // outcomes pass; only an exception fails.
                val httpProxyHost = System.getProperty("http.proxyHost")
                val httpProxyPort = System.getProperty("http.proxyPort")
                
                if (httpProxyHost != null && httpProxyPort != null) {
                    DiagnosticCheck("Proxy Settings", true, "Proxy configured: $httpProxyHost:$httpProxyPort")
                } else {
                    DiagnosticCheck("Proxy Settings", true, "No proxy configured (direct connection)")
                }
            } catch (e: Exception) {
                DiagnosticCheck("Proxy Settings", false, "Error: ${e.message}")
            }
            diagnosticsList.add(proxyCheck)

            // 12. Backend DNS Resolution
            val backendDnsCheck = withContext(Dispatchers.IO) {
                try {
                    // Resolves the same host used by the backend health and TLS checks.
                    val backendHost = "api.backend.example"
                    val addresses = InetAddress.getAllByName(backendHost)
                    DiagnosticCheck(
                        "Backend DNS",
                        true,
                        "$backendHost resolves to ${addresses.size} IP(s)"
                    )
                } catch (e: Exception) {
                    DiagnosticCheck("Backend DNS", false, "DNS resolution failed: ${e.message}")
                }
            }
            diagnosticsList.add(backendDnsCheck)

            // 13. Device Time Check
            val timeCheck = try {
                val currentTime = System.currentTimeMillis()
                // The display string uses the device's default locale and time zone.
                val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", java.util.Locale.getDefault())
                val formattedTime = dateFormat.format(java.util.Date(currentTime))
                
                // Sanity check: year should be between 2020 and 2100
                val calendar = java.util.Calendar.getInstance()
                // The year comes from a separate Calendar instance in the default time zone, not
                // from currentTime; the accepted range is 2020 through 2100 inclusive.
                val year = calendar.get(java.util.Calendar.YEAR)
                // For example, a clock reset to 1970 gives year 1970, so the check fails with the
                // message "Invalid time:" followed by the formatted date.
                val isReasonable = year >= 2020 && year < 2101
                
                DiagnosticCheck(
                    "Device Time",
                    isReasonable,
                    if (isReasonable) "Current: $formattedTime" else "Invalid time: $formattedTime"
                )
            } catch (e: Exception) {
                DiagnosticCheck("Device Time", false, "Error: ${e.message}")
            }
            diagnosticsList.add(timeCheck)

            // 14. Location Services Check
            val locationCheck = try {
                // getCurrentLocation is called from this suspend function on the caller's
                // dispatcher, and a null result fails the check.
                val locationProvider = LocationProvider(this@MainActivity)
                
                val gpsLocation = locationProvider.getCurrentLocation()
                val isAvailable = gpsLocation != null
                
                DiagnosticCheck(
                    "Location Services",
                    isAvailable,
                    if (gpsLocation != null) "GPS location: ${gpsLocation.latitude}, ${gpsLocation.longitude}" else "Location not available"
                )
            } catch (e: Exception) {
                DiagnosticCheck("Location Services", false, "Location error: ${e.message}")
            }
            diagnosticsList.add(locationCheck)

            // 15. Storage Access Check
            val storageCheck = try {
                // A fixed file name in cacheDir, so each run overwrites the previous test file
                // before deleting it.
                val testFile = File(cacheDir, "storage_test.txt")
                testFile.writeText("test")
                // Passes only when the exact text just written is read back.
                val canRead = testFile.readText() == "test"
                testFile.delete()
                
                DiagnosticCheck(
                    "Storage Access",
                    canRead,
                    if (canRead) "Storage read/write working" else "Storage access limited"
                )
            } catch (e: Exception) {
                DiagnosticCheck("Storage Access", false, "Storage error: ${e.message}")
            }
            diagnosticsList.add(storageCheck)

            // 16. API Key Validation
            val apiKeyCheck = withContext(Dispatchers.IO) {
                try {
                    // An empty key never reaches the network, so no request is sent.
                    val sdkConfig = RialSDK.config
                    // An empty key counts as not configured, and no request is sent.
                    if (sdkConfig.apiKey.isEmpty()) {
                        DiagnosticCheck("API Key Validation", false, "API key not configured")
                    } else {
                        // Test API key with backend using HttpURLConnection
                        val url = URL("${sdkConfig.baseUrl}/v1/health")
                        // Uses the default request method and the key as a bearer token, against
                        // the configured base URL, not the hard-coded backend host.
                        val connection = url.openConnection() as HttpURLConnection
                        connection.connectTimeout = 5000
                        connection.readTimeout = 5000
                        connection.setRequestProperty("Authorization", "Bearer ${sdkConfig.apiKey}")
                        
                        try {
                            // Any 2xx response counts as a valid key; every other status produces
                            // the same failure message with no code.
                            val isValid = connection.responseCode in 200..299
                            DiagnosticCheck(
                                "API Key Validation",
                                isValid,
                                if (isValid) "API key validated with backend" else "API key validation failed"
                            )
                        } finally {
                            connection.disconnect()
                        }
                    }
                } catch (e: Exception) {
                    DiagnosticCheck("API Key Validation", false, "Error: ${e.message}")
                }
            }
            diagnosticsList.add(apiKeyCheck)

            // The UI sees nothing until all sixteen checks have finished, because the whole list
            // is published at once.
            onStateChange(DiagnosticsState.Success(diagnosticsList))
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation, such as the scope ending when the composable leaves,
            // stop the coroutine instead of being shown as an Error state.
            throw e
        } catch (e: Exception) {
            // Only exceptions thrown outside the per-check try blocks, other than cancellation, land
            // here, such as from the Loading callback; a null message falls back to a fixed text.
            onStateChange(DiagnosticsState.Error(e.message ?: "Diagnostics failed"))
        }
    }
}
