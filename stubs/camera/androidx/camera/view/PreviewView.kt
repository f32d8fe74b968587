/*
 * STAND-IN for CameraX (androidx.camera.view): shows the frames of the stand-in camera's Preview.
 */
package androidx.camera.view

import android.content.Context
import android.widget.ImageView
import androidx.camera.core.Preview

/**
 * An ImageView here, unlike CameraX, whose PreviewView is a FrameLayout.
 */
class PreviewView(context: Context) : ImageView(context) {
    val surfaceProvider = Preview.SurfaceProvider { frame -> post { setImageBitmap(frame) } }

    init {
        scaleType = ScaleType.CENTER_CROP
    }
}
