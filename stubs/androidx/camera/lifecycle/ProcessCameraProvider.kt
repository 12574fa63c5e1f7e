// Stand-in for CameraX's ProcessCameraProvider (see androidx/camera/core/StandInCamera.kt): binding
// shows the camera's picture in the preview and hands it to the analyzer as a frame.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.RejectedExecutionException

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val frame = StandInCamera.currentFrame()
        useCases.forEach { useCase ->
            useCase.bound = true
            bound += useCase
            when (useCase) {
                is Preview -> useCase.surfaceProvider?.let { provider ->
                    Handler(Looper.getMainLooper()).post { provider.show(frame) }
                }
                is ImageAnalysis -> {
                    val analyzer = useCase.analyzer ?: return@forEach
                    try {
                        useCase.executor?.execute { analyzer.analyze(ImageProxy(frame)) }
                    } catch (e: RejectedExecutionException) {
                        // The analysis executor was shut down: the screen has gone.
                    }
                }
            }
        }
    }

    fun unbindAll() {
        bound.forEach { it.bound = false }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "stand-in camera provider"
            }
    }
}
