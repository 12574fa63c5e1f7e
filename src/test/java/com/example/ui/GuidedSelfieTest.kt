/*
 * Drives the guided scan from Portugal's portrait Detail, with StandInCamera.picture as the image
 * the scan sees and shoots. face paints a synthetic face pixel by pixel, so framing is set only by
 * the oval's bounds. The tests cover a refused permission, a well-framed face captured and
 * returned to Detail with the photo, hints for a face too high, too close or missing, and a
 * capture that fails its recheck being deleted. Scan results are read from title texts polled with
 * waitUntil.
 */
package com.example.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.StandInCamera
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.FreshProcessStatics
import com.example.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 9: from a portrait card's Detail through the guided scan and back. */
@RunWith(RobolectricTestRunner::class)
class GuidedSelfieTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshProcessStatics()).around(rule)

    @After
    fun clearCamera() {
        // The picture is a shared field that outlives the test, so it is reset to keep one test's
        // face out of the next.
        StandInCamera.picture = null
    }

    /** A skin-toned oval with two dark eyes on a plain grey 480x640 picture, set pixel by pixel. */
    private fun face(left: Int, top: Int, right: Int, bottom: Int): Bitmap {
        val width = 480
        // A 480x640 grey background, with one int per pixel in row-major order.
        val pixels = IntArray(width * 640) { Color.rgb(200, 200, 200) }
        // Centre and radii of the oval. For wellFramed (168, 128, 312, 352) this gives cx 240, cy
        // 240, rx 72 and ry 112.
        val cx = (left + right) / 2f
        val cy = (top + bottom) / 2f
        val rx = (right - left) / 2f
        val ry = (bottom - top) / 2f
        fun inside(x: Int, y: Int, ex: Float, ey: Float, erx: Float, ery: Float) =
            ((x - ex) / erx).let { it * it } + ((y - ey) / ery).let { it * it } <= 1f
        // Only the bounding rectangle is repainted, and pixels outside the oval keep the grey.
        for (y in top until bottom) for (x in left until right) {
            // Eyes sit 60% of ry below the top and 60% of rx in from each side. For wellFramed
            // that is y 195.2 and x 211.2 and 268.8, each eye 12.24 by 7.84.
            val eyeY = top + ry * 0.6f
            pixels[y * width + x] = when {
                // Eyes are tested before skin, so their dark pixels win inside the oval.
                inside(x, y, left + rx * 0.6f, eyeY, rx * 0.17f, ry * 0.07f) ||
                    inside(x, y, right - rx * 0.6f, eyeY, rx * 0.17f, ry * 0.07f) -> Color.rgb(30, 30, 30)
                inside(x, y, cx, cy, rx, ry) -> Color.rgb(224, 172, 140)
                else -> pixels[y * width + x]
            }
        }
        return Bitmap.createBitmap(width, 640, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, 640) }
    }

    /**
     * A getter, so each use builds a new bitmap. The face is centred horizontally in the 480-wide
     * frame.
     */
    private val wellFramed get() = face(168, 128, 312, 352)

    private fun openScan(picture: Bitmap?, grant: Boolean = true) {
        StandInCamera.picture = picture
        // Skipping the grant leaves the camera permission refused.
        if (grant) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithTag("detail_selfie_button").performScrollTo().performClick()
        rule.onNodeWithText("GUIDED SCAN").assertExists()
    }

    private fun awaitTitle(title: String) {
        // Frames are analysed off the main thread, so the title is polled for up to five seconds.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openPortugalDetail() {
        rule.onNodeWithTag("onboarding_email_field").performTextInput("fan@example.com")
        rule.onNodeWithTag("onboarding_continue_button").performClick()
        rule.onNodeWithTag("team_choice_pre_portugal").performScrollTo().performClick()
    }

    /**
     * Counts the files in the cache whose names start with guided_selfie_.
     */
    private fun scanPhotos() = rule.activity.cacheDir.listFiles { f -> f.name.startsWith("guided_selfie_") }!!.toList()

    @Test
    fun refusedCameraOffersAllowCamera() {
        openPortugalDetail()
        openScan(wellFramed, grant = false)
        rule.onNodeWithText("ALLOW CAMERA").assertExists()
        // With no permission, the capture button stays disabled with its waiting label.
        rule.onNodeWithText("WAITING FOR CLEAN FRAME").assertIsNotEnabled()
    }

    @Test
    fun cleanFrameIsUsedAndReturnsToDetailWithThePhoto() {
        openPortugalDetail()
        openScan(wellFramed)
        awaitTitle("CLEAN FRAME READY")
        rule.onNodeWithText("USE THIS PHOTO").assertIsEnabled().performClick()
        // Waits for the scan page to leave, meaning Detail is back.
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasText("GUIDED SCAN")).fetchSemanticsNodes().isEmpty()
        }
        rule.onNodeWithContentDescription("Card POR-REG-01-PORTUGAL-PRE with photo").assertExists()
        // Exactly one scan photo is left on disk after a successful capture.
        assertEquals(1, scanPhotos().size)
    }

    @Test
    fun badlyFramedFacesGetTheirHintAndNoFaceWaits() {
        openPortugalDetail()
        // Same size as wellFramed but with its top at 20 instead of 128, so the face sits high in
        // the frame.
        openScan(face(168, 20, 312, 244))
        awaitTitle("MOVE PHONE UP / STEP BACK")
        // Back pops the scan to Detail, so openScan can tap the selfie button again.
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        // A 280x300 face, against 144x224 for wellFramed, fills too much of the frame.
        openScan(face(100, 120, 380, 420))
        awaitTitle("STEP BACK")
        rule.activity.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        // No picture at all gives no face, so capture stays disabled.
        openScan(null)
        awaitTitle("CENTER YOUR FACE")
        rule.onNodeWithText("WAITING FOR CLEAN FRAME").assertIsNotEnabled()
    }

    @Test
    fun captureThatFailsTheSecondCheckIsDeleted() {
        openPortugalDetail()
        openScan(wellFramed)
        awaitTitle("CLEAN FRAME READY")
        // The person leaves between the analysed frame and the shutter.
        StandInCamera.picture = null
        // The shutter now gets no picture, so the second check fails.
        rule.onNodeWithText("USE THIS PHOTO").performClick()
        awaitTitle("CENTER YOUR FACE")
        rule.onNodeWithText("GUIDED SCAN").assertExists()
        assertEquals("Photo rejected: center your face. Try again.", ShadowToast.getTextOfLatestToast())
        // The rejected shot is removed, and no scan photo is left behind.
        assertEquals(emptyList<Any>(), scanPhotos())
    }
}
