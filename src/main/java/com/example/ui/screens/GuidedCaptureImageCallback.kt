/*
 * Receives the result of a CameraX image save for the guided selfie and sends the file to
 * validateSavedCapture. The shared capturing flag is cleared on rejection and on save errors but
 * not on acceptance. On acceptance the file's absolute path is stored under the card id and the
 * view model navigates back one screen.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.example.ui.VexViewModel
import com.google.mlkit.vision.face.FaceDetector
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks a saved selfie capture; an accepted photo is handed to the view model,
 * a rejected one updates the shown quality and prompts to try again.
 */
internal class GuidedCaptureImageCallback(
    private val context: Context,
    private val detector: FaceDetector,
    private val outputFile: File,
    private val viewModel: VexViewModel,
    private val cardId: String,
    private val quality: MutableState<CaptureQuality>,
    private val capturing: AtomicBoolean
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The file checked is the one given at construction, not anything read from
        // outputFileResults.
        validateSavedCapture(
            context = context,
            detector = detector,
            file = outputFile,
            onAccepted = {
                viewModel.acceptGuidedSelfie(cardId, outputFile.absolutePath)
                viewModel.navigateBack()
            },
            onRejected = { rejectedQuality ->
                quality.value = rejectedQuality
                capturing.set(false)
                Toast.makeText(
                    context,
                    "Photo rejected: ${rejectedQuality.title.lowercase()}. Try again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }

    override fun onError(exception: ImageCaptureException) {
        // Nothing is validated here; the flag reset and the toast are the whole error path.
        capturing.set(false)
        Toast.makeText(context, "Scan capture failed. Try again.", Toast.LENGTH_SHORT).show()
    }
}
