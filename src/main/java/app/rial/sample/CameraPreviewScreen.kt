package app.rial.sample

import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * The camera's preview with Capture and Cancel; a captured photo is saved to a new file in cacheDir.
 */
@Composable
fun CameraPreviewScreen(onCaptureSuccess: (File) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one ImageCapture across recompositions. The instance bound to the camera here
    // must also be the one the Capture button calls, or takePicture would run on an unbound use
    // case.
    val imageCapture = remember {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { viewContext ->
                PreviewView(viewContext).also { view ->
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // get() blocks until the camera provider is ready, and it does so inside the
                    // view factory on the main thread.
                    val cameraProvider = ProcessCameraProvider.getInstance(viewContext).get()
                    // Drops any earlier binding first, so use cases bound for a previous
                    // PreviewView do not stay attached to the camera.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        Row(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            // Each capture writes a new cacheDir file named by the current millisecond, so two
            // captures in the same millisecond would share a file.
            Button(onClick = {
                val photoFile = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageSavedCallback {
                        // The callbacks run on the main executor passed to takePicture, so
                        // onCaptureSuccess is called on the main thread.
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            onCaptureSuccess(photoFile)
                        }

                        // A failed capture is only logged. The screen stays open and neither
                        // callback is called.
                        override fun onError(exception: ImageCaptureException) {
                            Log.e("CameraPreviewScreen", "Capture failed", exception)
                        }
                    }
                )
            }) { Text("Capture") }
        }
    }
}
