package com.example

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.CardRepository
import com.example.ui.Screen
import com.example.ui.VexViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (start.sh runs it; the normal test run leaves it
 * out). It plays the host: optionally stores a profile, hands the stand-in camera a picture file,
 * launches MainActivity as Android does, opens a card's Detail or guided scan, then prints the
 * screen's semantics tree and, where native graphics load, writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun option(name: String) = System.getProperty("start.$name")?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        option("email")?.let { CardRepository(app).saveUserProfile(it, option("name") ?: "") }
        option("camera")?.let { path ->
            StandInCamera.picture = BitmapFactory.decodeFile(path) ?: error("Can't read the camera picture $path")
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            val viewModel = ViewModelProvider(activity)[VexViewModel::class.java]
            option("card")?.let { viewModel.navigateTo(Screen.Detail(it)) }
            option("scan")?.let { viewModel.navigateTo(Screen.GuidedCapture(it)) }
        }
        rule.waitForIdle()
        // Camera frames are analysed off the main thread; give them a moment to reach the screen.
        Thread.sleep(1_000)
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File(option("out") ?: "target/screen.png").absoluteFile
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen written to $png")
        }
    }
}
