// Stand-in for the camera's media frames (see StandInCamera.kt): the picture's pixels as an
// android.media.Image with one RGBA_8888 plane.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import java.nio.ByteBuffer

internal class RgbaFrameImage(frame: Bitmap) : Image() {
    private val frameWidth = frame.width
    private val frameHeight = frame.height
    private val pixels = ByteBuffer.allocate(frameWidth * frameHeight * 4).also { buffer ->
        val argb = IntArray(frameWidth * frameHeight)
        frame.getPixels(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight)
        argb.forEach { c ->
            buffer.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
        }
        buffer.rewind()
    }
    private val plane = object : Plane() {
        override fun getRowStride() = frameWidth * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels.duplicate()
    }

    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = frameWidth
    override fun getHeight() = frameHeight
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {}
}
