package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.FreshProcessStatics
import com.example.R
import com.example.model.CustomCardData
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas

/** The legacy canvas, also listing the texts and round rects drawn, in order, in its bitmap's description. */
@Implements(Canvas::class)
class DrawOrderCanvas : ShadowLegacyCanvas() {
    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        super.drawText(text, x, y, paint)
        appendDescription("\ntext $text at ($x,$y)")
    }

    @Implementation
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
        super.drawRoundRect(rect, rx, ry, paint)
        appendDescription("\nround rect $rect")
    }
}

/**
 * Job 12. In Robolectric's legacy graphics a bitmap's description lists the bitmaps drawn into it,
 * with their source and destination rectangles; that is what these tests read.
 */
@RunWith(RobolectricTestRunner::class)
class CardExportHelperTest {
    @get:Rule
    val statics = FreshProcessStatics()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun photoFile(name: String, width: Int, height: Int, contentRows: IntRange = 0 until height): File {
        val pixels = IntArray(width * height) { i -> if (i / width in contentRows) Color.rgb(220, 60, 60) else Color.BLACK }
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, height) }
        return File(File(context.cacheDir, "shared_images").apply { mkdirs() }, name).apply {
            outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun drawn(data: CustomCardData): String = CardExportHelper.renderCardToBitmap(context, data).let { card ->
        assertEquals(941 to 1672, card.width to card.height)
        shadowOf(card).description
    }

    @Test
    fun bakedPreMatchCardWithoutPhotoIsTheTemplateAlone() {
        val card = drawn(CustomCardData(teamCountry = "Spain", vaultId = "OWNER #0001", savedTimestamp = "16 Dec • 10:00"))
        assertEquals("Bitmap (941 x 1672)\nBitmap for resource:com.example:drawable/portrait_spain_pre", card)
    }

    @Test
    fun photoFromPathFileContentAndResourceUriIsDrawnIntoThePanel() {
        val file = photoFile("photo.png", 300, 400)
        val contentUri = FileProvider.getUriForFile(context, "com.example.fileprovider", file).toString()
        for (uri in listOf(file.absolutePath, "file://${file.absolutePath}", contentUri)) {
            val card = drawn(CustomCardData(teamCountry = "Mexico", selfieUri = uri))
            // Mexico's PRE-MATCH panel is 404x628 at (33,140); the 300x400 photo is centre-cropped to that ratio.
            assertTrue(uri, card.contains("at (33.0,140.0) with height=628.0 and width=404.0 taken from Rect(21, 0 - 278, 400)"))
        }
        // A bundled drawable: the 96x240 match art, cut top and bottom to the panel's ratio.
        val bundled = drawn(CustomCardData(teamCountry = "Mexico", selfieUri = "android.resource://com.example/${R.drawable.regular_card_02}"))
        assertTrue(bundled.contains("at (33.0,140.0) with height=628.0 and width=404.0 taken from Rect(0, 45 - 96, 194)"))
    }

    @Test
    fun missingPhotoDrawsNoPortrait() {
        for (uri in listOf("/nowhere/photo.jpg", "file:///nowhere/photo.jpg", "content://com.example.fileprovider/shared_images/none.png")) {
            val card = drawn(CustomCardData(teamCountry = "Mexico", selfieUri = uri))
            assertEquals("Bitmap (941 x 1672)\nBitmap for resource:com.example:drawable/portrait_mexico_pre", card)
        }
    }

    @Test
    fun bakedPortraitIsTrimmedCroppedHeadSafeAndGuarded() {
        // Too wide for the 382x706 panel: cut evenly from both sides, then shifted 7.5% down.
        val wide = drawn(CustomCardData(teamCountry = "Spain", selfieUri = photoFile("wide.png", 300, 400).absolutePath))
        assertTrue(wide.contains("at (42,0) with width 216 and height 400 at (0,30) with height=370 and width=216"))
        // Black rows trimmed (13% kept above the content, 1% below), then too tall: rows cut from the bottom only.
        val padded = drawn(CustomCardData(teamCountry = "Spain", selfieUri = photoFile("padded.png", 200, 1000, 200..899).absolutePath))
        assertTrue(padded.contains("at (0,70) with width 200 and height 840 at (0,0) with width 200 and height 369"))
    }

    @Test
    fun zoomAndOffsetsCropInsideTheCentredRect() {
        val photo = photoFile("zoom.png", 300, 400).absolutePath
        val card = drawn(CustomCardData(teamCountry = "Mexico", selfieUri = photo, portraitZoom = 2f, portraitOffsetX = 1f))
        // Base Rect(21,0,278,400) halved to 128x200, centred at (85,100), pushed right by 64 to 149.
        assertTrue(card.contains("taken from Rect(149, 100 - 277, 300)"))
        val clamped = drawn(CustomCardData(teamCountry = "Mexico", selfieUri = photo, portraitZoom = 9f, portraitOffsetY = -5f))
        assertTrue(clamped.contains("taken from Rect(107, 0 - 192, 133)"))
    }

    @Test
    @Config(shadows = [DrawOrderCanvas::class])
    fun fieldValuesAreDrawnOverTheMatchInfoAndTheFooterIsCentred() {
        val card = drawn(
            CustomCardData(
                teamCountry = "Mexico", cardState = "FINAL", ownerName = "fan@example.com", vaultId = "OWNER #0001",
                savedTimestamp = "16 Dec • 10:00", scoreHome = "2", scoreAway = "1"
            )
        )
        val matchInfo = card.indexOf("round rect RectF(56.0, 805.0, 885.0, 1405.0)")
        assertTrue(matchInfo >= 0)
        for (value in listOf("FAN@EXAMPLE.COM", "OWNER #0001", "16 DEC • 10:00 at (266.0", "2  :  1")) {
            assertTrue(value, card.indexOf("text $value") > matchInfo)
        }
        // The footer box spans x 70..870, so centred text is anchored at 470.
        assertTrue(card.contains("text VAULT SAVED at (470.0,"))
        assertTrue(card.contains("text 16 DEC • 10:00 at (470.0,"))
    }

    @Test
    fun templateIsPickedByCountryAndStateWithMexicoAsFallback() {
        assertEquals(R.drawable.portrait_cabo_verde_live, portraitTemplateRes(" Cape Verde ", "LIVE"))
        assertEquals(R.drawable.portrait_usa_final, portraitTemplateRes("United States of America", "FINAL"))
        assertEquals(R.drawable.portrait_japan_pre, portraitTemplateRes("JAPAN", "live"))
        assertEquals(R.drawable.portrait_portugal_pre, portraitTemplateRes("Portugal", "FINAL"))
        assertEquals(R.drawable.portrait_mexico_live, portraitTemplateRes("Atlantis", "LIVE"))
    }

    @Test
    fun regularCardsGetTheirOwnArtAndUnknownIdsTheFirst() {
        for (n in 1..8) {
            val art = CardExportHelper.renderRegularCardToBitmap(context, "REG-0$n")
            assertEquals("Bitmap for resource:com.example:drawable/regular_card_0$n", shadowOf(art).description)
        }
        val unknown = CardExportHelper.renderRegularCardToBitmap(context, "REG-99")
        assertEquals("Bitmap for resource:com.example:drawable/regular_card_01", shadowOf(unknown).description)
        assertFalse(unknown.isRecycled)
    }
}
