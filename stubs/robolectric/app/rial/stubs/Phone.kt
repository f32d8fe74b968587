/*
 * STAND-IN for the phone: runs the app under Robolectric as a device would (SampleApplication, then
 * MainActivity), with a back and a front camera, light and proximity sensors, a fresh GPS fix, and the
 * permissions that the app asks for granted. It taps by visible text, runs an activity started for a
 * result and hands its result back when it finishes, and after each step waits until the screen
 * settles, saves a PNG under target/screens/ and prints the texts on the screen. Its network is a
 * validated WiFi whose DNS server is this machine.
 *
 * The start: mvn test -Dtest=Phone [-Dtaps="Diagnostics,Run Diagnostics"] [-Dcamera.scene=photo.jpg]
 */
package app.rial.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.rial.sample.MainActivity
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class Phone {
    private val activities = mutableListOf<Pair<ActivityController<out Activity>, Intent?>>()
    val top: Activity get() = activities.last().first.get()

    @Test
    fun run() {
        start()
        show("start")
        System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, text -> tap(text); show("${index + 1}-$text") }
    }

    fun start(): MainActivity = launch().also { settle() }

    /** The device as set up here, and MainActivity created on it; nothing run yet. */
    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT)
            .forEach { shadowOf(app.packageManager).setSystemFeature(it, true) }
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // These sensors send no readings on their own, unlike a device's, which report to
        // registered listeners.
        listOf(Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
        // The position is fixed, and the accuracy is never set, so hasAccuracy() is false for this
        // fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37
            longitude = 4.89
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        )
        shadowOf(connectivity).setLinkProperties(
            connectivity.activeNetwork,
            LinkProperties().apply { addDnsServer(InetAddress.getLoopbackAddress()) }
        )
        activities += Robolectric.buildActivity(MainActivity::class.java).setup() to null
        // Only the last permission request is granted, with no dialog and no chance of denial.
        shadowOf(top).lastRequestedPermission?.let { shadowOf(app).grantPermissions(*it.requestedPermissions) }
        return top as MainActivity
    }

    /** Taps the first control that shows this text, then waits for the screen to settle. */
    fun tap(text: String) {
        val target = nodes().filter { text in it.texts() }.firstNotNullOfOrNull { clickable(it) }
            ?: throw AssertionError("Nothing to tap shows \"$text\"; the screen shows ${texts()}")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun screenshot(name: String): File {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screens/$name.png").apply {
            parentFile.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Runs the main looper until no activity comes or goes, nothing is in progress and the texts stay the same. */
    fun settle(timeoutMillis: Long = 120_000) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var last = emptyList<String>()
        var quiet = 0
        while (quiet < 10) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("The screen did not settle: ${texts()}")
            // This advances the looper's clock by 100 ms per turn, so delayed work runs sooner
            // than on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val changed = startOrFinishActivity()
            val nodes = nodes()
            val now = nodes.flatMap { it.texts() }
            quiet = if (changed || now != last || nodes.any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }) 0 else quiet + 1
            last = now
            Thread.sleep(5)
        }
    }

    private fun startOrFinishActivity(): Boolean {
        val started = shadowOf(top).nextStartedActivityForResult
        // The permission dialog (no component of the app's) is answered in start()
        if (started?.intent?.component != null) {
            val type = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
            activities += Robolectric.buildActivity(type, started.intent).setup() to started.intent
            return true
        }
        if (activities.size > 1 && top.isFinishing) {
            val (controller, request) = activities.removeAt(activities.size - 1)
            val finished = shadowOf(controller.get())
            controller.pause().stop().destroy()
            shadowOf(top).receiveResult(request, finished.resultCode, finished.resultIntent)
            return true
        }
        return false
    }

    private fun show(name: String) {
        println("== $name: ${screenshot(name)}")
        texts().forEach { println("   $it") }
    }

    private fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<RootForTest> =
            (if (view is RootForTest) listOf(view) else emptyList()) +
                (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots(top.window.decorView).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun clickable(node: SemanticsNode?): SemanticsNode? = when {
        node == null -> null
        SemanticsActions.OnClick in node.config && SemanticsProperties.Disabled !in node.config -> node
        else -> clickable(node.parent)
    }

    companion object {
        /** The proof server, with the sample's key, for the app to find. */
        @JvmStatic
        @BeforeClass
        fun proofServer() {
            ProofServer.forApp("YOUR_API_KEY")
        }
    }
}
