/*
 * STAND-IN for CameraX (androidx.camera.lifecycle): binds the stand-in use cases of
 * androidx.camera.core to a lifecycle owner on a device that has the selected camera.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * bindToLifecycle returns nothing here, unlike CameraX, where it returns the bound Camera.
 */
class ProcessCameraProvider private constructor(private val context: Context) {

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Lifecycle owner is destroyed" }
        require(context.packageManager.hasSystemFeature(cameraSelector.feature)) { "No available camera can be found" }
        useCases.forEach { it.bound = true }
        boundUseCases += useCases
    }

    fun unbindAll() {
        boundUseCases.forEach { it.bound = false }
        boundUseCases.clear()
    }

    companion object {
        // One camera for the whole process, as with CameraX.
        private val boundUseCases = mutableListOf<UseCase>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider(context.applicationContext)) }
    }
}
