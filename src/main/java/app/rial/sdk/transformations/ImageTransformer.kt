package app.rial.sdk.transformations

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import java.io.File

/**
 * Image transformations applied to captured photos; each returns a new bitmap.
 */
class ImageTransformer {

    sealed class Transformation {
        object Grayscale : Transformation()
        /**
         * Turning by 90° swaps the sides, e.g. 4×2 becomes 2×4. Filtering is on.
         */
        data class Rotate(val degrees: Int) : Transformation()
        object Sharpen : Transformation()
    }

    fun apply(bitmap: Bitmap, transformation: Transformation): Bitmap = when (transformation) {
        is Transformation.Grayscale -> mapPixels(bitmap) { pixels, _, _ ->
            IntArray(pixels.size) {
                val p = pixels[it]
                // The weights sum to 1, so gray stays within 0..255 and is truncated. For example,
                // (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2, which becomes 124.
                val gray = (0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p)).toInt()
                Color.argb(Color.alpha(p), gray, gray, gray)
            }
        }
        is Transformation.Rotate -> Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(transformation.degrees.toFloat()) }, true
        )
        is Transformation.Sharpen -> mapPixels(bitmap) { pixels, width, height ->
            // 3x3 kernel: 5 at the centre, -1 at its four neighbours; border pixels stay as they are
            IntArray(pixels.size) { i ->
                val x = i % width
                val y = i / width
                // Edge pixels lack four neighbours. A bitmap less than 3 pixels wide or high is
                // returned entirely unchanged.
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) return@IntArray pixels[i]
                val around = intArrayOf(pixels[i - 1], pixels[i + 1], pixels[i - width], pixels[i + width])
                // For example, a centre of 100 with neighbours 100, 150, 100, 100 gives 500 − 450
                // = 50. Results are clamped to 0..255.
                fun channel(of: (Int) -> Int) = (5 * of(pixels[i]) - around.sumOf(of)).coerceIn(0, 255)
                Color.argb(Color.alpha(pixels[i]), channel(Color::red), channel(Color::green), channel(Color::blue))
            }
        }
    }

    fun save(bitmap: Bitmap, file: File) {
        // Replaces any existing file, at JPEG quality 95.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun mapPixels(bitmap: Bitmap, map: (IntArray, Int, Int) -> IntArray): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The result is always ARGB_8888, whatever the input's config.
        return Bitmap.createBitmap(map(pixels, width, height), width, height, Bitmap.Config.ARGB_8888)
    }
}
