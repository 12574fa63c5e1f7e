// Stand-in for CameraX's PreviewView (see androidx/camera/core/StandInCamera.kt): shows the stand-in
// camera's picture in an ImageView.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType(internal val imageScale: ImageView.ScaleType) {
        FILL_CENTER(ImageView.ScaleType.CENTER_CROP)
    }

    private val picture = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            picture.scaleType = value.imageScale
        }

    val surfaceProvider = Preview.SurfaceProvider { frame -> picture.setImageBitmap(frame) }
}
