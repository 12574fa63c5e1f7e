/*
 * The provider is read through a mutable reference only at dispose time, so one set after creation
 * is still unbound, and null skips the call.
 */
package com.example.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

/** Unbinds CameraX when this composable leaves composition. */
class CameraProviderDisposer(
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        cameraProvider.element?.unbindAll()
    }
}
