// Stand-in for ML Kit face detection (not served here): a small detector that computes one face from
// the picture's pixels. The face is the box of what differs from the background (the corners'
// colour); an eye is open when a dark spot sits in its upper quarter of the box; roll and yaw come
// from the eyes' positions.
package com.google.mlkit.vision.face

import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs
import kotlin.math.atan2

class Face internal constructor(
    val boundingBox: Rect,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float
)

class FaceDetectorOptions private constructor(internal val classificationMode: Int) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun enableTracking() = this
        fun build() = FaceDetectorOptions(classificationMode)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(detect(image))

    override fun close() {}

    private class Spot(val count: Int, val x: Float, val y: Float)

    private fun detect(image: InputImage): List<Face> {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val corners = intArrayOf(pixels[0], pixels[w - 1], pixels[(h - 1) * w], pixels[h * w - 1])
        val background = Color.rgb(
            corners.sumOf { Color.red(it) } / 4,
            corners.sumOf { Color.green(it) } / 4,
            corners.sumOf { Color.blue(it) } / 4
        )
        fun differs(c: Int) = abs(Color.red(c) - Color.red(background)) + abs(Color.green(c) - Color.green(background)) +
            abs(Color.blue(c) - Color.blue(background)) > 60

        var left = w; var top = h; var right = -1; var bottom = -1; var count = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (differs(pixels[y * w + x])) {
                count++
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        // Specks (JPEG noise, a stray mark) are no face.
        if (count < w * h / 200) return emptyList()
        val box = Rect(left, top, right + 1, bottom + 1)

        // Dark spots that are not background, in the upper-left and upper-right quarters of the box.
        fun darkSpot(fromX: Int, toX: Int): Spot {
            var n = 0; var sumX = 0L; var sumY = 0L
            for (y in box.top until box.centerY()) for (x in fromX until toX) {
                val c = pixels[y * w + x]
                val luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                if (luma < 80 && differs(c)) { n++; sumX += x; sumY += y }
            }
            return if (n == 0) Spot(0, 0f, 0f) else Spot(n, sumX.toFloat() / n, sumY.toFloat() / n)
        }
        val quarterArea = (box.width() / 2) * (box.height() / 2)
        val imageLeftEye = darkSpot(box.left, box.centerX())
        val imageRightEye = darkSpot(box.centerX(), box.right)
        fun openness(spot: Spot) = (spot.count / (quarterArea * 0.01f)).coerceAtMost(1f)

        var roll = 0f
        var yaw = 0f
        if (imageLeftEye.count > 0 && imageRightEye.count > 0) {
            roll = Math.toDegrees(atan2((imageRightEye.y - imageLeftEye.y).toDouble(), (imageRightEye.x - imageLeftEye.x).toDouble())).toFloat()
            yaw = ((imageLeftEye.x + imageRightEye.x) / 2f - box.exactCenterX()) / (box.width() / 2f) * 45f
        }
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        // The subject's left eye is on the image's right.
        return listOf(
            Face(
                boundingBox = box,
                leftEyeOpenProbability = if (classify) openness(imageRightEye) else null,
                rightEyeOpenProbability = if (classify) openness(imageLeftEye) else null,
                headEulerAngleY = yaw,
                headEulerAngleZ = roll
            )
        )
    }
}
