/*
 * Runs a guided selfie screen. It asks for the camera, then binds a front-camera preview, a still
 * capture and frame analysis together, and scores each analysed frame with ML Kit face detection.
 * evaluateCaptureQuality turns the single face's box, head angles and eye probabilities into a
 * CaptureQuality. That result's title and seven checks drive the overlay colour, the checklist and
 * whether the capture button is enabled. A tap saves a JPEG to the cache directory and passes it,
 * with the same detector and the quality state holder, to GuidedCaptureImageCallback.
 * validateSavedCapture re-scores a saved file by the same rules and deletes it when it fails.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.ui.VexViewModel
import com.example.ui.theme.VexAmber
import com.example.ui.theme.VexBlack
import com.example.ui.theme.VexDeepBlack
import com.example.ui.theme.VexGraphiteDark
import com.example.ui.theme.VexLine
import com.example.ui.theme.VexRed
import com.example.ui.theme.VexSilver
import com.example.ui.theme.VexSoftSilver
import com.example.ui.theme.VexWhite
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Camera objects, the detector and the flags are remembered, so each recomposition reuses them
 * instead of rebuilding the pipeline. Recomposition happens on every quality update.
 */
@Composable
fun GuidedCaptureScreen(
    cardId: String,
    viewModel: VexViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This one remembered view is both the AndroidView content and the Preview use case's surface
    // provider, so the two must keep referring to the same instance.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // A single thread runs every analyzer callback, one frame at a time. It is shut down only when
    // the screen leaves composition.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Classification mode is what produces the eye-open probabilities behind the Eyes open check.
    // Landmarks are off because nothing here reads them. The same client scores live frames and is
    // also handed to the capture callback.
    val faceDetector = remember {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .enableTracking()
            .build()
        FaceDetection.getClient(options)
    }
    // True while a detection task is in flight. The analyzer skips frames until that task's
    // complete listener clears it.
    val analyzing = remember { AtomicBoolean(false) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // Held from the tap until the capture is rejected or fails, so a second tap starts no capture.
    val capturing = remember { AtomicBoolean(false) }
    // The holder itself is kept, not only the delegated var, because the capture callback receives
    // the holder. The initial value equals what evaluateCaptureQuality returns for a frame with no
    // faces.
    val qualityState = remember {
        mutableStateOf(
            CaptureQuality(
                passed = false,
                title = "CENTER YOUR FACE",
                checks = defaultChecks(oneFace = false)
            )
        )
    }
    var quality by qualityState
    // Read once at first composition. After that, only the permission result callback changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        if (!granted) {
            Toast.makeText(context, "Camera permission is needed for guided scan.", Toast.LENGTH_SHORT).show()
        }
    }

    // Asks once, when the screen first appears. After a denial, the ALLOW CAMERA button is the
    // only way to ask again.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Keyed on the permission flag. Granting access later disposes the idle run of this effect and
    // starts a new one that binds the camera.
    DisposableEffect(hasCameraPermission) {
        var cameraProvider: ProcessCameraProvider? = null
        // Set by onDispose: a provider that arrives after the screen has gone binds nothing.
        var disposed = false
        if (hasCameraPermission) {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor, which is the thread CameraX requires for
            // binding use cases to a lifecycle.
            providerFuture.addListener({
                if (disposed) return@addListener
                val provider = providerFuture.get()
                cameraProvider = provider
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // Kept as state so the capture button turns on only once a bound ImageCapture
                // exists.
                imageCapture = capture

                // Keep-only-latest drops frames that arrive while the analyzer still holds an
                // image. Detection therefore works on a recent frame rather than on a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    val mediaImage = imageProxy.image
                    // Frames without an image, or arriving while an earlier detection still runs,
                    // are closed at once. A proxy left open would stall delivery of later frames.
                    if (mediaImage == null || !analyzing.compareAndSet(false, true)) {
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    val rotation = imageProxy.imageInfo.rotationDegrees
                    val inputImage = InputImage.fromMediaImage(mediaImage, rotation)
                    // Detection is asynchronous, so the proxy stays open until the task completes.
                    // The listeners run on the main thread, where quality is written.
                    faceDetector.process(inputImage)
                        .addOnSuccessListener { faces ->
                            val analysisWidth = if (rotation == 90 || rotation == 270) imageProxy.height else imageProxy.width
                            val analysisHeight = if (rotation == 90 || rotation == 270) imageProxy.width else imageProxy.height
                            quality = evaluateCaptureQuality(
                                faces = faces,
                                frameWidth = analysisWidth,
                                frameHeight = analysisHeight
                            )
                        }
                        .addOnCompleteListener {
                            // Runs after success and failure alike, so a failed detection still
                            // releases both the guard and the frame.
                            analyzing.set(false)
                            imageProxy.close()
                        }
                }

                // Clears any earlier binding, including one from a previous run of this effect,
                // before binding all three use cases to the front camera at once.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                    capture,
                    analysis
                )
            }, ContextCompat.getMainExecutor(context))
        }

        // cameraProvider stays null when the listener has not run yet, and then there is nothing
        // to unbind.
        onDispose {
            disposed = true
            cameraProvider?.unbindAll()
        }
    }

    // Keyed on Unit, so the detector and executor survive permission changes. They are released
    // only when the screen leaves composition, and shutdownNow also interrupts queued analyzer
    // work.
    DisposableEffect(Unit) {
        onDispose {
            faceDetector.close()
            analysisExecutor.shutdownNow()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(VexBlack)
    ) {
        // Without permission, a button replaces the preview. The overlay and both panels still
        // draw on top.
        if (hasCameraPermission) {
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    shape = CutCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VexRed, contentColor = VexWhite)
                ) {
                    Text("ALLOW CAMERA")
                }
            }
        }

        // Drawn above the preview and recoloured whenever quality.passed changes.
        ScanOverlay(quality = quality)

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(VexDeepBlack.copy(alpha = 0.84f))
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { viewModel.navigateBack() }
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = VexSoftSilver
                    )
                }
                Text(
                    text = "GUIDED SCAN",
                    color = VexWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
                // Balances the back button on the left so the weighted title sits near the screen
                // centre.
                Spacer(modifier = Modifier.width(48.dp))
            }

            Text(
                text = quality.title,
                color = if (quality.passed) VexAmber else VexWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(VexDeepBlack.copy(alpha = 0.9f))
                .navigationBarsPadding()
                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            QualityChecklist(quality)
            // The compareAndSet drops taps while a capture is outstanding. The file name joins
            // cardId with the current millisecond time, so each capture gets its own cache file.
            // The button is enabled only when the latest frame passed and an ImageCapture is
            // bound.
            Button(
                onClick = {
                    if (!capturing.compareAndSet(false, true)) return@Button
                    val output = File(context.cacheDir, "guided_selfie_${cardId}_${System.currentTimeMillis()}.jpg")
                    val options = ImageCapture.OutputFileOptions.Builder(output).build()
                    imageCapture?.takePicture(
                        options,
                        ContextCompat.getMainExecutor(context),
                        GuidedCaptureImageCallback(context, faceDetector, output, viewModel, cardId, qualityState, capturing)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = quality.passed && imageCapture != null,
                shape = CutCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (quality.passed) VexRed else VexGraphiteDark,
                    contentColor = VexWhite
                ),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                Icon(
                    imageVector = if (quality.passed) Icons.Default.CheckCircle else Icons.Default.Face,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (quality.passed) "USE THIS PHOTO" else "WAITING FOR CLEAN FRAME",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Re-scores a photo already on disk, using the same rules as live frames. If the file cannot be
 * opened, the result is TRY AGAIN and the file is kept. A failed detection or a failing score
 * deletes the file before onRejected runs. Only a passing score keeps the file and calls
 * onAccepted.
 */
internal fun validateSavedCapture(
    context: Context,
    detector: FaceDetector,
    file: File,
    onAccepted: () -> Unit,
    onRejected: (CaptureQuality) -> Unit
) {
    val inputImage = try {
        InputImage.fromFilePath(context, Uri.fromFile(file))
    } catch (e: Exception) {
        onRejected(CaptureQuality(false, "TRY AGAIN", defaultChecks(false)))
        return
    }
    // The frame size comes from the decoded image's own width and height, with no rotation swap as
    // in the live analyzer path.
    detector.process(inputImage)
        .addOnSuccessListener { faces ->
            val finalQuality = evaluateCaptureQuality(
                faces = faces,
                frameWidth = inputImage.width,
                frameHeight = inputImage.height
            )
            if (finalQuality.passed) {
                onAccepted()
            } else {
                file.delete()
                onRejected(finalQuality)
            }
        }
        .addOnFailureListener {
            file.delete()
            onRejected(CaptureQuality(false, "TRY AGAIN", defaultChecks(false)))
        }
}

/**
 * Scores one frame. Non-positive dimensions mean no usable frame yet, and zero or several faces
 * fail before any geometry is computed. For one face, the box becomes ratios of the frame: space
 * above, space below, centre, width and height. Example: a 480x640 frame with box left 160, top
 * 128, right 320, bottom 320 gives topRatio 0.2, bottomRatio 0.5, centre 0.5, width 0.33 and
 * height 0.3, so every geometric check passes.
 */
private fun evaluateCaptureQuality(
    faces: List<Face>,
    frameWidth: Int,
    frameHeight: Int
): CaptureQuality {
    // Returns no checks at all, so the checklist shows no rows while the camera starts.
    if (frameWidth <= 0 || frameHeight <= 0) return CaptureQuality(false, "CAMERA STARTING", emptyList())
    if (faces.isEmpty()) return CaptureQuality(false, "CENTER YOUR FACE", defaultChecks(oneFace = false))
    // More than one face fails outright, and the checklist marks One face as false.
    if (faces.size > 1) return CaptureQuality(false, "ONLY ONE PERSON", defaultChecks(oneFace = false))

    val face = faces.first()
    val box = face.boundingBox
    val topRatio = box.top.toFloat() / frameHeight
    val bottomRatio = (frameHeight - box.bottom).toFloat() / frameHeight
    val centerXRatio = ((box.left + box.right) / 2f) / frameWidth
    val faceWidthRatio = box.width().toFloat() / frameWidth
    val faceHeightRatio = box.height().toFloat() / frameHeight
    val oneFace = true
    val fullHairSpaceAbove = topRatio in 0.14f..0.38f
    // Both eye probabilities must be present and each at least 0.62. A missing value counts as a
    // failed check.
    val eyesOpen = listOfNotNull(face.leftEyeOpenProbability, face.rightEyeOpenProbability)
        .let { values -> values.size == 2 && values.all { it >= 0.62f } }
    val faceNotTooClose = faceWidthRatio in 0.20f..0.42f && faceHeightRatio in 0.20f..0.44f
    // A face at or above 44% of the height or 42% of the width fails here. The space below the box
    // must also exceed 34% of the frame.
    val shouldersLikelyVisible = bottomRatio > 0.34f && faceHeightRatio < 0.44f && faceWidthRatio < 0.42f
    // The box centre must lie strictly between 0.37 and 0.63 of the frame width.
    val centered = abs(centerXRatio - 0.5f) < 0.13f
    // Yaw (Y) must be under 11 degrees and roll (Z) under 9. Pitch is not checked.
    val lookingStraight = abs(face.headEulerAngleY) < 11f && abs(face.headEulerAngleZ) < 9f

    // This order sets the checklist layout. It matches defaultChecks, so each label keeps its cell
    // whether or not the frame was scored.
    val checks = listOf(
        "One face" to oneFace,
        "Full hair space" to fullHairSpaceAbove,
        "Shoulders visible" to shouldersLikelyVisible,
        "Centered" to centered,
        "Look straight" to lookingStraight,
        "Eyes open" to eyesOpen,
        "Room around face" to faceNotTooClose
    )
    val passed = checks.all { it.second }
    // The title names the first failing check in a fixed priority: hair space, shoulders, room,
    // centring, pose, then eyes. For example, topRatio 0.1 gives MOVE PHONE UP / STEP BACK even
    // when the face is also off-centre, while 0.45 gives MOVE FACE HIGHER.
    val title = when {
        passed -> "CLEAN FRAME READY"
        !fullHairSpaceAbove -> if (topRatio < 0.14f) "MOVE PHONE UP / STEP BACK" else "MOVE FACE HIGHER"
        !shouldersLikelyVisible -> "STEP BACK"
        // If the face is too large in either dimension, the user should step back. Otherwise one
        // ratio is below 0.20, so the face is too small.
        !faceNotTooClose -> if (faceWidthRatio > 0.42f || faceHeightRatio > 0.44f) "STEP BACK" else "MOVE CLOSER"
        !centered -> "CENTER FACE"
        !lookingStraight -> "LOOK STRAIGHT"
        !eyesOpen -> "OPEN EYES"
        else -> "HOLD STILL"
    }
    return CaptureQuality(passed, title, checks)
}

/**
 * Same labels in the same order as a scored frame. Every check other than One face is false, for
 * frames that could not be scored.
 */
private fun defaultChecks(oneFace: Boolean): List<Pair<String, Boolean>> = listOf(
    "One face" to oneFace,
    "Full hair space" to false,
    "Shoulders visible" to false,
    "Centered" to false,
    "Look straight" to false,
    "Eyes open" to false,
    "Room around face" to false
)

@Composable
private fun ScanOverlay(quality: CaptureQuality) {
    // The oval spans 9% to 56% of the canvas height, and its width is the smaller of 54% of the
    // canvas width and 62% of its own height. On a 1080x2400 canvas it runs from y 216 to 1344,
    // with width min(583.2, 699.4) = 583.2 starting at x 248.4.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val ovalTop = size.height * 0.09f
        val ovalBottom = size.height * 0.56f
        val ovalHeight = ovalBottom - ovalTop
        val ovalWidth = minOf(size.width * 0.54f, ovalHeight * 0.62f)
        val ovalLeft = (size.width - ovalWidth) / 2f
        val stroke = if (quality.passed) VexAmber else Color.White.copy(alpha = 0.72f)
        drawOval(
            color = stroke,
            topLeft = Offset(ovalLeft, ovalTop),
            size = Size(ovalWidth, ovalHeight),
            style = Stroke(width = 4.dp.toPx())
        )
        // A faint vertical guide at the horizontal centre, covering the middle 84% of the oval's
        // height.
        drawLine(
            color = Color.White.copy(alpha = 0.45f),
            start = Offset(size.width * 0.5f, ovalTop + ovalHeight * 0.08f),
            end = Offset(size.width * 0.5f, ovalTop + ovalHeight * 0.92f),
            strokeWidth = 1.dp.toPx()
        )
    }
}

@Composable
private fun QualityChecklist(quality: CaptureQuality) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, VexLine, CutCornerShape(6.dp))
            .background(VexBlack.copy(alpha = 0.72f))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Checks are laid out two per row. Seven checks give four rows with one entry in the last,
        // and the empty list from CAMERA STARTING gives no rows.
        quality.checks.chunked(2).forEach { rowChecks ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChecks.forEach { (label, ok) ->
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(if (ok) VexAmber else VexSoftSilver, CutCornerShape(2.dp))
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = label.uppercase(),
                            color = if (ok) VexWhite else VexSilver,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
                // Fills the missing second cell, so a lone check keeps half the width instead of
                // stretching across the row.
                if (rowChecks.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
