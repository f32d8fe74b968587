/*
 * Hosts a Compose camera screen under a dark Material theme and reports its outcome to the
 * activity that launched it. A capture returns RESULT_OK with the photo's absolute path under the
 * "captured_image_path" extra. Cancelling returns RESULT_CANCELED with no data, and both paths
 * finish the activity.
 */
package app.rial.sample

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Camera preview activity for capturing photos
 */
class CameraPreviewActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF00BCD4),
                    background = Color(0xFF0D1B1E),
                    surface = Color(0xFF1A2F33)
                )
            ) {
                // Each callback calls setResult before finish, so the caller gets the result when
                // this activity closes.
                CameraPreviewScreen(
                    onCaptureSuccess = { photoFile ->
                        val resultIntent = Intent()
                        resultIntent.putExtra("captured_image_path", photoFile.absolutePath)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    },
                    onCancel = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }
}
