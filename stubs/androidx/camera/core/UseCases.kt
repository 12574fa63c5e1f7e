// Stand-in for CameraX's use cases (see StandInCamera.kt): preview, capture and analysis of the
// stand-in camera's one picture.
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

open class UseCase internal constructor() {
    internal var bound = false
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    /** Receives the camera's picture once the preview is bound. */
    fun interface SurfaceProvider {
        fun show(frame: Bitmap)
    }

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    /** Writes the camera's picture as JPEG to the output file, then calls back on the executor. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            if (!bound) {
                callback.onError(ImageCaptureException("Not bound to a camera", null))
                return@execute
            }
            try {
                FileOutputStream(options.file).use { out ->
                    if (!StandInCamera.currentFrame().compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                        throw IOException("JPEG encoding failed")
                    }
                }
                callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            } catch (e: IOException) {
                callback.onError(ImageCaptureException("Could not write ${options.file}", e))
            }
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** One frame of the camera's picture; image holds its pixels as a single RGBA_8888 plane. */
class ImageProxy internal constructor(frame: Bitmap) : AutoCloseable {
    val width = frame.width
    val height = frame.height
    val imageInfo = ImageInfo(0)
    val image: Image? = RgbaFrameImage(frame)

    override fun close() {
        image?.close()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var analyzer: Analyzer? = null
    internal var executor: Executor? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
