/*
 * Captures a photo, decodes it, applies the chosen ImageTransformer transformation, saves the
 * result to a second cache file and reports it with a readable label. State moves from Loading to
 * Success or Error, all through onStateChange.
 */
package app.rial.sample

import android.graphics.BitmapFactory
import app.rial.sdk.transformations.ImageTransformer
import java.io.File

suspend fun runTransformation(
    activity: MainActivity,
    transformation: ImageTransformer.Transformation,
    onStateChange: (TransformationState) -> Unit,
) {
    try {
        onStateChange(TransformationState.Loading)

        // Capture a sample image
        val inputFile = File(activity.cacheDir, "transform_input_${System.currentTimeMillis()}.jpg")
        // If decoding this file yields null, the non-null assertion below throws and the catch
        // reports Error.
        activity.imageCapture.captureImage(inputFile)

        // Decode the image
        val originalBitmap = BitmapFactory.decodeFile(inputFile.absolutePath)!!

        // Apply transformation
        val transformedBitmap = activity.imageTransformer.apply(originalBitmap, transformation)

        // Save transformed image
        val outputFile =
            File(activity.cacheDir, "transform_output_${System.currentTimeMillis()}.jpg")
        // The output file name takes its own timestamp, separate from the input file's, so the two
        // cache files are kept apart.
        activity.imageTransformer.save(transformedBitmap, outputFile)

        // Only Grayscale, Rotate and Sharpen get labels, with Rotate including its degrees, e.g.
        // "Rotate 90°"; any other subtype shows "Unknown".
        val transformationType =
            when (transformation) {
                is ImageTransformer.Transformation.Grayscale -> "Grayscale"
                is ImageTransformer.Transformation.Rotate -> "Rotate ${transformation.degrees}°"
                is ImageTransformer.Transformation.Sharpen -> "Sharpen"
                else -> "Unknown"
            }

        onStateChange(
            TransformationState.Success(
                transformedBitmap,
                outputFile,
                transformationType,
            )
        )
    } catch (e: Exception) {
        onStateChange(TransformationState.Error(e.message ?: "Unknown error"))
    }
}
