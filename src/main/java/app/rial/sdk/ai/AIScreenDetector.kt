package app.rial.sdk.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Screen and re-capture detection.
 *
 * Detects when photos are taken of screens or other digital displays
 * rather than real-world scenes.
 *
 * **Detection Methods**:
 * 1. **Moiré Pattern Analysis**: Detects interference patterns from screen pixels
 * 2. **Screen Bezel Detection**: Identifies physical screen edges/frames
 * 3. **Pixel Grid Analysis**: Finds regular RGB subpixel structures
 * 4. **Brightness Uniformity**: Screens show different uniformity patterns
 *
 * @param context Android context
 */
class AIScreenDetector(private val context: Context) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager


    /**
     * Detection mode for different quality/speed trade-offs.
     */
    enum class DetectionMode {
        /** Fast mode: visual checks only */
        FAST,
        /** Standard mode: visual and sensor analysis */
        STANDARD,
        /** Comprehensive mode: visual, sensor and ML analysis */
        COMPREHENSIVE
    }

    /**
     * Result of screen detection analysis.
     */
    data class ScreenDetectionResult(
        val isScreen: Boolean,                   // True if image appears to be of a screen
        val confidence: Float,                   // 0.0-1.0 confidence score
        val detectionTime: Long,                 // Detection time in milliseconds
        val indicators: Map<String, Any>,        // Specific detection indicators
        val explanation: String                  // Human-readable explanation
    )

    /**
     * Analyzes an image to detect if it's a photo of a screen.
     *
     * @param imageFile Image file to analyze
     * @param mode Detection mode (fast, standard, or comprehensive)
     * @return Detection result with screen probability and indicators
     */
    suspend fun detectScreen(
        imageFile: File,
        mode: DetectionMode = DetectionMode.STANDARD
    ): ScreenDetectionResult = withContext(Dispatchers.Default) {
        val startTime = System.currentTimeMillis()
        val indicators = mutableMapOf<String, Any>()

        // Load image
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            ?: return@withContext ScreenDetectionResult(
                isScreen = false,
                confidence = 0f,
                detectionTime = System.currentTimeMillis() - startTime,
                indicators = emptyMap(),
                explanation = "Could not load image"
            )

        // Run detection analyses based on mode
        val visualScore = analyzeVisualPatterns(bitmap, indicators)
        /**
         * FAST mode skips the sensor lookups, and the sensor score stays 0 under a zero weight.
         */
        val sensorScore = if (mode != DetectionMode.FAST) {
            analyzeSensors(indicators)
        } else 0f

        /**
         * In COMPREHENSIVE mode the ML part carries a weight of 0.3 only when a model is loaded;
         * without one the weights are those of STANDARD mode.
         */
        val mlScore = if (mode == DetectionMode.COMPREHENSIVE) {
            analyzeWithML(bitmap, indicators)
        } else 0f

        // Combine scores based on mode
        val weights = when {
            mode == DetectionMode.FAST -> mapOf("visual" to 1.0f)
            mode == DetectionMode.COMPREHENSIVE && indicators["ml_available"] == true ->
                mapOf("visual" to 0.5f, "sensor" to 0.2f, "ml" to 0.3f)
            else -> mapOf("visual" to 0.7f, "sensor" to 0.3f)
        }

        /**
         * The weights in each mode sum to 1. In STANDARD mode, a visual score of 0.8 with a sensor
         * score of 0.3 gives 0.56 + 0.09 = 0.65. That does not pass the threshold, because the
         * comparison below is strict.
         */
        val confidence = (
                visualScore * (weights["visual"] ?: 0f) +
                        sensorScore * (weights["sensor"] ?: 0f) +
                        mlScore * (weights["ml"] ?: 0f)
                ).coerceIn(0.0f, 1.0f)

        /**
         * The threshold is a strict greater-than against 0.65.
         */
        val isScreen = confidence > THRESHOLD_SCREEN_DETECTED
        val detectionTime = System.currentTimeMillis() - startTime

        /**
         * The indicators are copied into an immutable map, so later writes to the working map do
         * not reach the caller.
         */
        ScreenDetectionResult(
            isScreen = isScreen,
            confidence = confidence,
            detectionTime = detectionTime,
            indicators = indicators.toMap(),
            explanation = buildExplanation(isScreen, confidence, indicators)
        )
    }

    /**
     * Analyzes visual patterns to detect screen characteristics.
     */
    private fun analyzeVisualPatterns(bitmap: Bitmap, indicators: MutableMap<String, Any>): Float {
        var score = 0f

        // 1. Detect Moiré patterns
        val moireScore = detectMoirePattern(bitmap)
        indicators["moire_pattern"] = moireScore
        // Each check adds a fixed amount only above its own cut, so the raw value never changes
        // the score. The four amounts sum to exactly 1.0.
        if (moireScore > 0.5) score += 0.3f

        // 2. Detect pixel grid
        val gridScore = detectPixelGrid(bitmap)
        indicators["pixel_grid"] = gridScore
        if (gridScore > 0.6) score += 0.3f

        // 3. Analyze brightness uniformity
        val brightnessScore = analyzeBrightnessUniformity(bitmap)
        indicators["brightness_uniformity"] = brightnessScore
        if (brightnessScore > 0.7) score += 0.2f

        // 4. Detect screen frame/bezel
        val frameScore = detectScreenFrame(bitmap)
        indicators["screen_frame"] = frameScore
        if (frameScore > 0.5) score += 0.2f

        return score.coerceIn(0.0f, 1.0f)
    }

    /**
     * Detects Moiré pattern interference common in photos of screens.
     */
    private fun detectMoirePattern(bitmap: Bitmap): Float {
        // Only the top-left region of at most 512 by 512 pixels is examined, and only every fourth
        // pixel in each direction, which bounds the cost on large photos.
        val width = minOf(bitmap.width, 512)
        val height = minOf(bitmap.height, 512)

        var highFreqEnergy = 0.0
        var totalEnergy = 0.0

        // Simple frequency analysis
        for (y in 0 until height step 4) {
            for (x in 0 until width step 4) {
                val pixel = bitmap.getPixel(x, y)
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                val intensity = (r + g + b) / 3.0

                if (x > 0 && y > 0) {
                    // Each sample is compared with the one four pixels up and four to the left, so
                    // the difference is measured along the diagonal and the first row and column
                    // are only used as predecessors.
                    val prevPixel = bitmap.getPixel(x - 4, y - 4)
                    val prevR = (prevPixel shr 16) and 0xFF
                    val prevG = (prevPixel shr 8) and 0xFF
                    val prevB = prevPixel and 0xFF
                    val prevIntensity = (prevR + prevG + prevB) / 3.0

                    val diff = abs(intensity - prevIntensity)
                    // Only jumps above 20 intensity levels count as high-frequency energy, while
                    // every compared sample adds its full intensity to the total. For example,
                    // samples of 100 and 130 add 30 to the high-frequency sum and 130 to the
                    // total.
                    if (diff > 20) {
                        highFreqEnergy += diff
                    }

                    totalEnergy += intensity
                }
            }
        }

        // A fully black sampled area gives a zero total, so it scores 0 rather than dividing by
        // zero.
        return if (totalEnergy > 0) {
            (highFreqEnergy / totalEnergy).toFloat().coerceIn(0.0f, 1.0f)
        } else 0f
    }

    /**
     * Detects regular pixel grid pattern.
     */
    private fun detectPixelGrid(bitmap: Bitmap): Float {
        // Sample the image in a grid pattern
        val sampleSize = 50
        var regularityScore = 0.0
        var samples = 0

        for (y in 10 until bitmap.height - 10 step sampleSize) {
            for (x in 10 until bitmap.width - 10 step sampleSize) {
                // Check for regular subpixel pattern
                val pattern = checkSubpixelPattern(bitmap, x, y)
                regularityScore += pattern
                samples++
            }
        }

        // The score is the share of samples that show the pattern. The floor of 1 keeps images
        // of 20 pixels or less, which have no samples, from dividing by zero.
        return (regularityScore / maxOf(samples, 1)).toFloat().coerceIn(0.0f, 1.0f)
    }

    /**
     * Checks for RGB subpixel patterns used by LCD/LED screens.
     */
    private fun checkSubpixelPattern(bitmap: Bitmap, x: Int, y: Int): Double {
        val colors = mutableListOf<Int>()
        for (dx in 0..2) {
            if (x + dx < bitmap.width) {
                colors.add(bitmap.getPixel(x + dx, y))
            }
        }

        // Three pixels in a row are needed for the red, green and blue slots, so a sample too
        // close to the right edge scores 0.
        if (colors.size < 3) return 0.0

        // Check if adjacent pixels are dominantly different colors
        val r = (colors[0] shr 16) and 0xFF
        val g = (colors[1] shr 8) and 0xFF
        val b = colors[2] and 0xFF

        val avgR = colors.map { (it shr 16) and 0xFF }.average()
        val avgG = colors.map { (it shr 8) and 0xFF }.average()
        val avgB = colors.map { it and 0xFF }.average()

        // Pattern detected if color channels vary significantly
        return if (r > avgR * 1.5 || g > avgG * 1.5 || b > avgB * 1.5) 1.0 else 0.0
    }

    /**
     * Analyzes brightness uniformity across the image.
     */
    private fun analyzeBrightnessUniformity(bitmap: Bitmap): Float {
        // Sample brightness in grid pattern
        val brightness = mutableListOf<Int>()
        val gridSize = 10

        // The step is a tenth of each dimension, so about ten by ten samples are taken whatever
        // the resolution; images under ten pixels are sampled at every pixel.
        for (y in 0 until bitmap.height step maxOf(bitmap.height / gridSize, 1)) {
            for (x in 0 until bitmap.width step maxOf(bitmap.width / gridSize, 1)) {
                val pixel = bitmap.getPixel(x, y)
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                val bright = (r + g + b) / 3
                brightness.add(bright)
            }
        }

        if (brightness.isEmpty()) return 0f

        // Calculate standard deviation
        val avg = brightness.average()
        val variance = brightness.map { (it - avg).pow(2.0) }.average()
        val stdDev = sqrt(variance)

        // Very uniform (low stdDev) suggests screen
        return when {
            // The bands map standard deviation to fixed scores: below 15 gives 0.9 and below 30
            // gives 0.5. Only the 0.9 band passes the 0.7 cut in analyzeVisualPatterns.
            stdDev < 15 -> 0.9f // Very uniform - likely screen
            stdDev < 30 -> 0.5f // Moderate uniformity
            else -> 0.1f // High variance - likely real scene
        }
    }

    /**
     * Detects screen bezel/frame using edge analysis.
     */
    private fun detectScreenFrame(bitmap: Bitmap): Float {
        val edgeThickness = 20

        // Check for a dark border along the top edge
        var edgeBrightness = 0.0

        // Top edge
        for (x in 0 until bitmap.width) {
            for (y in 0 until minOf(edgeThickness, bitmap.height)) {
                val brightness = getPixelBrightness(bitmap, x, y)
                edgeBrightness += brightness
            }
        }

        // Center brightness
        val centerX = bitmap.width / 2
        val centerY = bitmap.height / 2
        var centerBrightness = 0.0
        // This is a window 101 pixels wide around the centre. Pixels outside the image are
        // skipped, so small images add less brightness.
        for (y in (centerY - 50)..(centerY + 50)) {
            for (x in (centerX - 50)..(centerX + 50)) {
                if (y in 0 until bitmap.height && x in 0 until bitmap.width) {
                    centerBrightness += getPixelBrightness(bitmap, x, y)
                }
            }
        }
        centerBrightness /= (100 * 100)

        // The top strip is averaged over the full edgeThickness of 20 rows, even when the image is
        // shorter than that.
        edgeBrightness /= (bitmap.width * edgeThickness)

        // Dark edges with bright center suggests screen frame
        return if (centerBrightness > edgeBrightness * 1.5) 0.7f else 0.2f
    }

    private fun getPixelBrightness(bitmap: Bitmap, x: Int, y: Int): Double {
        val pixel = bitmap.getPixel(x, y)
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        return (r + g + b) / 3.0
    }

    /**
     * Analyzes sensor data for supporting evidence.
     */
    private fun analyzeSensors(indicators: MutableMap<String, Any>): Float {
        // The score depends only on which sensors the device has, not on any readings, so it is
        // the same for every image on a given device: 0.3 with both sensors, 0.2 with light only
        // and 0.1 with proximity only.
        var score = 0f

        // Check if light sensor is available
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (lightSensor != null) {
            indicators["has_light_sensor"] = true
            score += 0.2f
        }

        // Check if proximity sensor is available
        val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (proximitySensor != null) {
            indicators["has_proximity_sensor"] = true
            score += 0.1f
        }

        indicators["sensor_score"] = score
        return score
    }

    /**
     * Placeholder for ML-based screen detection; no model is loaded,
     * so it always scores 0.
     */
    private fun analyzeWithML(bitmap: Bitmap, indicators: MutableMap<String, Any>): Float {
        indicators["ml_available"] = false
        indicators["ml_note"] = "TensorFlow Lite model not loaded (production feature)"
        return 0f
    }

    /**
     * Builds human-readable explanation of detection results.
     */
    private fun buildExplanation(
        isScreen: Boolean,
        confidence: Float,
        indicators: Map<String, Any>
    ): String {
        val sb = StringBuilder()

        if (isScreen) {
            sb.append("⚠️ Screen detected (${(confidence * 100).toInt()}% confidence)\n\n")
            sb.append("Indicators:\n")
        } else {
            // For a non-screen result, the shown percentage is the complement of the screen
            // confidence. For example, a confidence of 0.2 is shown as 80%.
            sb.append("✅ Authentic photo (${((1 - confidence) * 100).toInt()}% confidence)\n\n")
            sb.append("Verified:\n")
        }

        // The keys are matched by the names written in analyzeVisualPatterns, and the values are
        // cast to Float. Any key not listed here, such as a sensor key, is skipped.
        indicators.forEach { (key, value) ->
            when (key) {
                "moire_pattern" -> {
                    val score = value as Float
                    if (score > 0.5f) sb.append("• Moiré pattern detected (${(score * 100).toInt()}%)\n")
                }
                "pixel_grid" -> {
                    val score = value as Float
                    if (score > 0.6f) sb.append("• Regular pixel grid found (${(score * 100).toInt()}%)\n")
                }
                "brightness_uniformity" -> {
                    val score = value as Float
                    // The brightness entry holds the band score rather than a deviation, so only
                    // the 0.9 band is listed.
                    if (score > 0.7f) sb.append("• Uniform brightness (screen-like)\n")
                }
                "screen_frame" -> {
                    val score = value as Float
                    if (score > 0.5f) sb.append("• Screen frame/bezel detected\n")
                }
            }
        }

        return sb.toString()
    }

    companion object {
        private const val THRESHOLD_SCREEN_DETECTED = 0.65f
    }
}
