// Stand-in for CameraX (androidx.camera core, lifecycle, view), which is not served here: a device
// camera is not rebuilt. This camera sees one still picture, set by whoever runs the app (the start
// command's camera option, or a test's call); it is blank when none is set.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color

object StandInCamera {
    @Volatile
    var picture: Bitmap? = null

    internal fun currentFrame(): Bitmap =
        picture ?: Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
}
