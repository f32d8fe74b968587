package app.rial.sdk.attestation

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Verifies that an image was captured by the device camera (not a screenshot or imported photo).
 * 
 * This verifier checks multiple indicators:
 * - EXIF make and model
 * - EXIF datetime original
 * - Screenshot filename patterns
 * - Stock photo filename patterns
 * - Common screenshot dimensions
 * - Recent capture timestamp
 */
class CameraSourceVerifier(private val context: Context) {
    
    /**
     * Verify that an image file was captured by the device camera.
     * 
     * @param imageUri URI pointing to the image file
     * @return SourceVerificationResult indicating the source type and confidence
     */
    fun verifyImageSource(imageUri: Uri): SourceVerificationResult {
        // Only the URI's path is used, so it must name a readable file path. A null path returns
        // Invalid before any check runs.
        val file = File(imageUri.path ?: return SourceVerificationResult.Invalid("Invalid image path"))
        val filename = file.name
        
        // Check filename patterns first (fast check)
        val filenameResult = checkFilename(filename)
        if (filenameResult !is SourceVerificationResult.Valid) {
            return filenameResult
        }
        
        // Check EXIF metadata
        val exifResult = checkExifMetadata(file)
        if (exifResult !is SourceVerificationResult.Valid) {
            return exifResult
        }
        
        // Check image dimensions
        val dimensionResult = checkDimensions(file)
        if (dimensionResult !is SourceVerificationResult.Valid) {
            return dimensionResult
        }
        
        // This confidence is fixed and is not built from the confidences of the separate checks.
        return SourceVerificationResult.Valid(
            confidence = 0.95,
            sourceType = "camera",
            metadata = mapOf(
                "exif_verified" to "true",
                "filename_verified" to "true",
                "dimensions_verified" to "true"
            )
        )
    }
    
    /**
     * Check filename for screenshot or stock photo patterns.
     */
    private fun checkFilename(filename: String): SourceVerificationResult {
        // All patterns are lowercase, so lowercasing the name makes matching case-insensitive.
        // Matching is by substring, so "myscreen_1.jpg" also counts.
        val lowerFilename = filename.lowercase()
        
        // Screenshot patterns
        for (pattern in SCREENSHOT_PATTERNS) {
            if (lowerFilename.contains(pattern)) {
                Log.w(TAG, "Screenshot pattern detected in filename: $pattern")
                return SourceVerificationResult.Screenshot(
                    "Filename contains screenshot pattern: $pattern"
                )
            }
        }
        
        // Stock photo patterns
        for (pattern in STOCK_PHOTO_PATTERNS) {
            if (lowerFilename.contains(pattern)) {
                Log.w(TAG, "Stock photo pattern detected in filename: $pattern")
                return SourceVerificationResult.StockPhoto(
                    "Filename contains stock photo pattern: $pattern"
                )
            }
        }
        
        return SourceVerificationResult.Valid(
            confidence = 0.9,
            sourceType = "unknown",
            metadata = emptyMap()
        )
    }
    
    /**
     * Check EXIF metadata for camera-specific tags.
     */
    private fun checkExifMetadata(file: File): SourceVerificationResult {
        try {
            val exif = ExifInterface(file.absolutePath)
            
            // Check for camera make/model (camera-specific tags)
            val make = exif.getAttribute(ExifInterface.TAG_MAKE)
            val model = exif.getAttribute(ExifInterface.TAG_MODEL)
            
            // If we have no camera make/model, this is likely a screenshot or edited image
            if (make == null && model == null) {
                Log.w(TAG, "No camera make/model in EXIF data")
                return SourceVerificationResult.Suspicious(
                    "Missing camera make/model in EXIF data"
                )
            }
            
            // Check for datetime original (when photo was taken)
            val dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (dateTimeOriginal == null) {
                Log.w(TAG, "No datetime original in EXIF data")
                return SourceVerificationResult.Suspicious(
                    "Missing datetime original in EXIF data"
                )
            }
            
            // Check for software tag (some screenshots include this)
            val software = exif.getAttribute(ExifInterface.TAG_SOFTWARE)
            // This is reached only when make/model and datetime original are present.
            if (software != null && software.contains("screenshot", ignoreCase = true)) {
                Log.w(TAG, "Screenshot software tag detected: $software")
                return SourceVerificationResult.Screenshot(
                    "Software tag indicates screenshot: $software"
                )
            }
            
            // Check for orientation (only logged when missing)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            // The default of 0 stands for a missing or undefined tag. This is logged but does not
            // fail the check.
            if (orientation == 0) {
                Log.w(TAG, "No orientation data in EXIF")
            }
            
            Log.d(TAG, "EXIF verification passed - Make: $make, Model: $model")
            return SourceVerificationResult.Valid(
                confidence = 0.95,
                sourceType = "camera",
                metadata = mapOf(
                    "make" to (make ?: "unknown"),
                    "model" to (model ?: "unknown"),
                    "datetime_original" to dateTimeOriginal
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error reading EXIF data", e)
            // Any read error gives Suspicious, not Invalid.
            return SourceVerificationResult.Suspicious(
                "Could not read EXIF data: ${e.message}"
            )
        }
    }
    
    /**
     * Check image dimensions for common screenshot resolutions.
     */
    private fun checkDimensions(file: File): SourceVerificationResult {
        try {
            val options = BitmapFactory.Options().apply {
                // This reads the size without decoding pixels. decodeFile then returns null, and
                // the size is written into options.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
            
            // If the file cannot be decoded, outWidth and outHeight stay -1, which matches no
            // entry below.
            val width = options.outWidth
            val height = options.outHeight
            
            // Common screenshot resolutions (to help identify screenshots)
            val commonScreenResolutions = listOf(
                1080 to 1920,  // Full HD
                1080 to 2400,  // Tall phones
                1440 to 2960,  // High resolution
                1440 to 3200,  // Very tall phones
                1080 to 2340,  // 19.5:9 ratio
                720 to 1280    // HD
            )
            
            // Check if dimensions match common screenshot resolutions
            for ((w, h) in commonScreenResolutions) {
                // Both orientations are compared, so a 1920x1080 landscape image matches the same
                // way as 1080x1920.
                if ((width == w && height == h) || (width == h && height == w)) {
                    Log.w(TAG, "Dimensions match common screenshot resolution: ${width}x$height")
                    return SourceVerificationResult.Suspicious(
                        "Dimensions match common screenshot resolution: ${width}x$height"
                    )
                }
            }
            
            Log.d(TAG, "Dimensions check passed: ${width}x$height")
            return SourceVerificationResult.Valid(
                confidence = 0.85,
                sourceType = "camera",
                metadata = mapOf(
                    "width" to width.toString(),
                    "height" to height.toString(),
                    "aspect_ratio" to String.format("%.2f", width.toDouble() / height)
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error checking dimensions", e)
            return SourceVerificationResult.Suspicious(
                "Could not check dimensions: ${e.message}"
            )
        }
    }
    
    /**
     * Verify that the image was captured recently (within tolerance window).
     * This helps detect imported or old photos. Falls back to the file's
     * modification time when the EXIF datetime original is missing.
     * 
     * @param file The image file to check
     * @param toleranceMs Tolerance in milliseconds (default: 60 seconds)
     * @return true if image was taken within tolerance, false otherwise
     */
    fun verifyRecentCapture(file: File, toleranceMs: Long = 60_000): Boolean {
        try {
            val exif = ExifInterface(file.absolutePath)
            val dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            if (dateTimeOriginal == null) {
                // No EXIF capture time: use the file's modification time instead
                val fileTime = file.lastModified()
                val now = System.currentTimeMillis()
                val timeDiff = now - fileTime
                
                // A timestamp in the future gives a negative difference and so counts as recent.
                val isRecent = timeDiff <= toleranceMs
                Log.d(TAG, "File time verification: ${timeDiff}ms ago (tolerance: ${toleranceMs}ms) - Recent: $isRecent")
                
                return isRecent
            }
            
            // Parse EXIF datetime format: "yyyy:MM:dd HH:mm:ss"
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            // A null parse result gives false. An unparseable string throws ParseException, which
            // is caught below and also gives false.
            val captureTime = sdf.parse(dateTimeOriginal)?.time ?: return false
            
            val now = System.currentTimeMillis()
            val timeDiff = now - captureTime
            
            val isRecent = timeDiff <= toleranceMs
            Log.d(TAG, "Capture time verification: ${timeDiff}ms ago (tolerance: ${toleranceMs}ms) - Recent: $isRecent")
            
            return isRecent
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying recent capture", e)
            // Any failure counts as not recent.
            return false
        }
    }
    
    companion object {
        private const val TAG = "CameraSourceVerifier"
        
        // Common screenshot filename patterns
        private val SCREENSHOT_PATTERNS = listOf(
            "screenshot",
            "screen_",
            "screencap",
            "screen-",
            "scrnshot"
        )
        
        // Common stock photo filename patterns
        private val STOCK_PHOTO_PATTERNS = listOf(
            "istockphoto",
            "shutterstock",
            "gettyimages",
            "adobestock",
            "unsplash",
            "pexels"
        )
    }
}
