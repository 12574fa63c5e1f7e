/*
 * Releases the face detector and the camera executor together when the disposable effect ends;
 * shutdown lets tasks that were already submitted finish.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService

class ScanResourcesDisposer(
    private val detector: FaceDetector,
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        detector.close()
        cameraExecutor.shutdown()
    }
}
