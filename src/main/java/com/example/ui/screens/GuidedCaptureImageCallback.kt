package com.example.ui.screens

import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.example.ui.VexViewModel
import com.google.mlkit.vision.face.FaceDetector
import java.io.File

/**
 * Checks a saved selfie capture; an accepted photo is handed to the view model,
 * a rejected one updates the shown quality and prompts to try again.
 */
internal class GuidedCaptureImageCallback(
    private val context: android.content.Context,
    private val detector: FaceDetector,
    private val outputFile: File,
    private val viewModel: VexViewModel,
    private val cardId: String,
    private val quality: androidx.compose.runtime.MutableState<com.example.ui.screens.CaptureQuality>,
    private val capturing: java.util.concurrent.atomic.AtomicBoolean
) : ImageCapture.OnImageSavedCallback {

    /**
     * Runs only after CameraX has finished writing outputFile, so validation reads the complete
     * image.
     */
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // On acceptance the file path is stored before popping back, so the previous screen can
        // consume it by card id.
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

    /**
     * A failed capture leaves the shown quality as it was.
     */
    override fun onError(exception: ImageCaptureException) {
        capturing.set(false)
        Toast.makeText(context, "Scan capture failed. Try again.", Toast.LENGTH_SHORT).show()
    }
}
