/*
 * Renders a fan card into a 941×1672 bitmap and exports finished bitmaps. renderCardToBitmap first
 * draws a template drawable. Unless the card is a baked round-of-16 PRE-MATCH card with no selfie,
 * it then loads and normalizes the selfie and clips it into an octagonal panel. Last come the
 * match info, field text, score and vault footer overlays. The panel geometry helpers all work in
 * the same template pixel space and switch on the card state string. PRE-MATCH cards also look up
 * per-country bounds. shareCardImage and saveCardImageToPictures take an already rendered bitmap
 * and write it as PNG, either to the cache for a share chooser or to the public Pictures
 * collection.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.R
import com.example.model.CustomCardData

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no mutable state; every method works only on its arguments and the constants below, so
 * calls do not depend on each other's order.
 */
object CardExportHelper {

    /**
     * These two values set both the output bitmap size and the coordinate space for every panel
     * constant; normalizePortraitSource divides by them to map template positions onto a source
     * image of any size.
     */
    private const val BASE_WIDTH = 941f
    private const val TEMPLATE_HEIGHT = 1672f
    /**
     * Panel rectangle used for LIVE and for any card state other than FINAL or PRE-MATCH.
     */
    private const val V2_PANEL_LEFT = 82f
    private const val V2_PANEL_TOP = 342f
    private const val V2_PANEL_WIDTH = 326f
    private const val V2_PANEL_HEIGHT = 462f
    /**
     * Panel rectangle used only when the card state is exactly "FINAL".
     */
    private const val V2_FINAL_PANEL_LEFT = 43f
    private const val V2_FINAL_PANEL_TOP = 300f
    private const val V2_FINAL_PANEL_WIDTH = 402f
    private const val V2_FINAL_PANEL_HEIGHT = 480f
    private const val V2_PRE_PANEL_LEFT = 66f
    private const val V2_PRE_PANEL_TOP = 342f
    private const val V2_PRE_PANEL_WIDTH = 372f
    private const val V2_PRE_PANEL_HEIGHT = 464f

    /**
     * One portrait panel in template pixels, given as origin plus size rather than right and
     * bottom edges.
     */
    private data class PortraitPanelBounds(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float
    )

    // Portrait render scale for cards that do not use the baked round-of-16 template.
    private const val EXPORT_SCALE = 1f

    // Per-country portrait panel bounds for PRE-MATCH cards.
    private fun prePortraitPanelBounds(teamCountry: String): PortraitPanelBounds {
        // Lowercasing with Locale.US keeps the lookup independent of capitalization; any country
        // not listed gets the else bounds. The second branch lists the same eight countries that
        // usesBakedRoundOf16PortraitTemplate treats as baked.
        return when (teamCountry.lowercase(Locale.US)) {
            "argentina", "algeria" -> PortraitPanelBounds(68f, 270f, 368f, 532f)
            "brazil", "france", "norway", "belgium", "usa", "spain", "portugal", "paraguay" -> PortraitPanelBounds(70f, 190f, 382f, 706f)
            "japan", "netherlands", "senegal" -> PortraitPanelBounds(58f, 338f, 364f, 650f)
            else -> PortraitPanelBounds(33f, 140f, 404f, 628f)
        }
    }

    // Fixed render scale for baked round-of-16 PRE-MATCH portraits.
    private fun roundOf16PortraitRenderScale(): Float = 0.94f

    /**
     * True only for PRE-MATCH cards whose trimmed, lowercased country is one of the eight listed;
     * such cards skip the text overlays and get the extra trim, ratio crop and hair guard steps.
     */
    private fun usesBakedRoundOf16PortraitTemplate(teamCountry: String, cardState: String): Boolean {
        // Exact, case-sensitive comparison, so "Pre-Match" is not treated as baked.
        if (cardState != "PRE-MATCH") return false
        val key = teamCountry.trim().lowercase(Locale.US)
        return key in setOf(
            "portugal",
            "spain",
            "brazil",
            "norway",
            "usa",
            "belgium",
            "paraguay",
            "france"
        )
    }

    /**
     * True only when the card is baked and no selfie URI is set; renderCardToBitmap then returns
     * the bare template without drawing anything else.
     */
    private fun usesBundledBakedFanCard(uriString: String?, teamCountry: String, cardState: String): Boolean =
        usesBakedRoundOf16PortraitTemplate(teamCountry, cardState) && uriString.isNullOrBlank()

    /**
     * Together with the top, width and height helpers, this gives prePortraitPanelBounds for
     * PRE-MATCH, the FINAL constants for FINAL and the V2 constants otherwise.
     */
    private fun portraitPanelLeft(teamCountry: String, cardState: String): Float {
        return when (cardState) {
            "FINAL" -> V2_FINAL_PANEL_LEFT
            "PRE-MATCH" -> prePortraitPanelBounds(teamCountry).left
            else -> V2_PANEL_LEFT
        }
    }

    /**
     * Ignores PRE-MATCH, so it is reached only as the fallback of the two-argument overload below.
     */
    private fun portraitPanelTop(cardState: String): Float {
        return when (cardState) {
            "FINAL" -> V2_FINAL_PANEL_TOP
            else -> V2_PANEL_TOP
        }
    }

    private fun portraitPanelTop(teamCountry: String, cardState: String): Float {
        return if (cardState == "PRE-MATCH") prePortraitPanelBounds(teamCountry).top else portraitPanelTop(cardState)
    }

    private fun portraitPanelWidth(teamCountry: String, cardState: String): Float {
        return when (cardState) {
            "FINAL" -> V2_FINAL_PANEL_WIDTH
            "PRE-MATCH" -> prePortraitPanelBounds(teamCountry).width
            else -> V2_PANEL_WIDTH
        }
    }

    private fun portraitPanelHeight(cardState: String): Float {
        return when (cardState) {
            "FINAL" -> V2_FINAL_PANEL_HEIGHT
            else -> V2_PANEL_HEIGHT
        }
    }

    private fun portraitPanelHeight(teamCountry: String, cardState: String): Float {
        return if (cardState == "PRE-MATCH") prePortraitPanelBounds(teamCountry).height else portraitPanelHeight(cardState)
    }

    /**
     * An image whose width/height ratio is within 0.08 of 941/1672 (about 0.563) is treated as a
     * whole exported card, and only its portrait panel is cut out. For example, a 1882×3344 FINAL
     * card gives x=43/941·1882=86, y=300/1672·3344=600, w=804 and h=960.
     */
    private fun normalizePortraitSource(bitmap: Bitmap, teamCountry: String, cardState: String): Bitmap {
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val fullVexStarsCardRatio = BASE_WIDTH / TEMPLATE_HEIGHT
        val looksLikeFullVexStarsCard = abs(sourceRatio - fullVexStarsCardRatio) < 0.08f
        val sourcePanel = if (looksLikeFullVexStarsCard) {
            // Clamping x and y into the image, and capping w and h at the remaining width and
            // height, keeps the createBitmap region inside the source for any image size.
            val x = ((portraitPanelLeft(teamCountry, cardState) / BASE_WIDTH) * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
            val y = ((portraitPanelTop(teamCountry, cardState) / TEMPLATE_HEIGHT) * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
            val w = ((portraitPanelWidth(teamCountry, cardState) / BASE_WIDTH) * bitmap.width).toInt().coerceAtLeast(1).coerceAtMost(bitmap.width - x)
            val h = ((portraitPanelHeight(teamCountry, cardState) / TEMPLATE_HEIGHT) * bitmap.height).toInt().coerceAtLeast(1).coerceAtMost(bitmap.height - y)
            Bitmap.createBitmap(bitmap, x, y, w, h)
        } else {
            bitmap
        }
        // The order matters for baked cards. Black bands are trimmed first so that the ratio crop
        // measures real content, and the hair guard runs last so its top band is not cropped away.
        return if (usesBakedRoundOf16PortraitTemplate(teamCountry, cardState)) {
            addRound16HairGuard(
                cropToHeadSafePanelRatio(
                    trimVerticalBlackPadding(sourcePanel),
                    portraitPanelWidth(teamCountry, cardState) / portraitPanelHeight(teamCountry, cardState)
                )
            )
        } else {
            sourcePanel
        }
    }

    /**
     * Scans inward from the top and bottom for the first rows with enough visible pixels. Images
     * smaller than 8 pixels on either side are returned unchanged.
     */
    private fun trimVerticalBlackPadding(bitmap: Bitmap): Bitmap {
        if (bitmap.width < 8 || bitmap.height < 8) return bitmap

        fun rowHasContent(y: Int): Boolean {
            var contentPixels = 0
            var samples = 0
            val step = 4
            // Only the middle 68% of each row is sampled, every 4th pixel, so dark side borders
            // and stray edge pixels do not decide whether a row is content.
            val startX = (bitmap.width * 0.16f).toInt().coerceIn(0, bitmap.width - 1)
            val endX = (bitmap.width * 0.84f).toInt().coerceIn(startX + 1, bitmap.width)
            for (x in startX until endX step step) {
                val c = bitmap.getPixel(x, y)
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                val chroma = maxOf(r, g, b) - minOf(r, g, b)
                val brightness = maxOf(r, g, b)
                // A pixel counts when its brightest channel exceeds 54, or exceeds 34 with a
                // channel spread above 20. Dim but coloured pixels therefore count, while
                // near-black grey does not.
                if (brightness > 54 || (brightness > 34 && chroma > 20)) contentPixels++
                samples++
            }
            // A row needs at least 6.5% of its samples. A 400-wide image samples x=64..332 (68
            // samples), so it needs 5 content pixels.
            return samples > 0 && contentPixels >= samples * 0.065f
        }

        var top = 0
        // If no row qualifies, top reaches the height and the bottom loop never runs; the
        // resulting crop is only a few rows tall and the 55% check below returns the original.
        while (top < bitmap.height && !rowHasContent(top)) top++
        var bottom = bitmap.height - 1
        while (bottom > top && !rowHasContent(bottom)) bottom--

        val originalTopPadding = (bitmap.height * 0.130f).toInt()

        // The top keeps a 13% margin above the content; the bottom only 1%.
        val bottomPadding = (bitmap.height * 0.010f).toInt()
        val cropTop = (top - originalTopPadding).coerceAtLeast(0)
        val cropBottom = (bottom + bottomPadding).coerceAtMost(bitmap.height - 1)
        val cropHeight = cropBottom - cropTop + 1
        // A crop is rejected when it would cut more than 45% of the height or fewer than 3 rows.
        // Example: height 1000 with content from row 200 to 990 gives cropTop 70, cropBottom 999
        // and a 930-row crop, so the crop is applied.
        if (cropHeight < bitmap.height * 0.55f || cropHeight >= bitmap.height - 2) return bitmap
        return Bitmap.createBitmap(bitmap, 0, cropTop, bitmap.width, cropHeight)
    }

    // Shifts the portrait down by a small band filled with a dark panel colour,
    // leaving headroom above the hair.
    private fun addRound16HairGuard(bitmap: Bitmap): Bitmap {
        // Output size equals input size. At height 600, topGuard is 45, and source rows 0..555 are
        // scaled into rows 45..600, so the bottom 45 rows of the portrait are dropped.
        if (bitmap.width < 8 || bitmap.height < 8) return bitmap
        val topGuard = (bitmap.height * 0.075f).toInt().coerceAtLeast(1)
        val guarded = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(guarded)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawColor(Color.rgb(26, 30, 42))
        canvas.drawBitmap(
            bitmap,
            Rect(0, 0, bitmap.width, bitmap.height - topGuard),
            Rect(0, topGuard, bitmap.width, bitmap.height),
            paint
        )
        return guarded
    }

    /**
     * Ratios within 0.015 of the target are left alone. A source that is too wide is cropped
     * equally from both sides; one that is too tall keeps its top rows and loses only the bottom,
     * so the head stays in frame.
     */
    private fun cropToHeadSafePanelRatio(bitmap: Bitmap, targetRatio: Float): Bitmap {
        if (bitmap.width < 2 || bitmap.height < 2) return bitmap
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        if (abs(sourceRatio - targetRatio) < 0.015f) return bitmap
        return if (sourceRatio > targetRatio) {
            val cropWidth = (bitmap.height * targetRatio).toInt().coerceIn(1, bitmap.width)
            val left = ((bitmap.width - cropWidth) / 2).coerceAtLeast(0)
            Bitmap.createBitmap(bitmap, left, 0, cropWidth, bitmap.height)
        } else {
            // Example: 600×1200 with target 382/706 (about 0.541) gives cropHeight 1108, taken
            // from row 0.
            val cropHeight = (bitmap.width / targetRatio).toInt().coerceIn(1, bitmap.height)
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, cropHeight)
        }
    }

    /**
     * Returns null when decoding fails or there is no URI to decode; renderCardToBitmap then
     * leaves the panel empty.
     */
    private fun loadSelfieBitmap(context: Context, uriStr: String?, teamCountry: String, cardState: String): Bitmap? {
        val raw = PortraitBitmapDecoder.decode(context, uriStr) ?: return null
        return normalizePortraitSource(raw, teamCountry, cardState)
    }

    /**
     * Starts from the largest centred region with the target ratio. Zoom, clamped to 1..3, shrinks
     * that region, and offsets, clamped to -1..1, slide it up to the edge of the base region.
     * Example: a 1000×1000 image with target 0.5 gives base (250,0,750,1000); zoom 2 gives 250×500
     * at left 375, and offsetX 1 moves it by 125 to left 500, which equals maxX.
     */
    private fun centerCropRect(
        bitmap: Bitmap,
        targetRatio: Float,
        zoom: Float = 1f,
        offsetX: Float = 0f,
        offsetY: Float = 0f
    ): Rect {
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val baseRect = if (sourceRatio > targetRatio) {
            val cropWidth = (bitmap.height * targetRatio).toInt()
            val left = (bitmap.width - cropWidth) / 2
            Rect(left, 0, left + cropWidth, bitmap.height)
        } else {
            val cropHeight = (bitmap.width / targetRatio).toInt()
            val top = (bitmap.height - cropHeight) / 2
            Rect(0, top, bitmap.width, top + cropHeight)
        }

        val safeZoom = zoom.coerceIn(1f, 3f)
        // A near-1 zoom with no offset returns the base region itself, avoiding a rounding shift
        // from the integer division below.
        if (safeZoom <= 1.01f && offsetX == 0f && offsetY == 0f) return baseRect

        val zoomedWidth = (baseRect.width() / safeZoom).toInt().coerceAtLeast(1)
        val zoomedHeight = (baseRect.height() / safeZoom).toInt().coerceAtLeast(1)
        val maxX = baseRect.right - zoomedWidth
        val maxY = baseRect.bottom - zoomedHeight
        val centeredLeft = baseRect.left + (baseRect.width() - zoomedWidth) / 2
        val centeredTop = baseRect.top + (baseRect.height() - zoomedHeight) / 2
        val moveX = ((baseRect.width() - zoomedWidth) / 2f * offsetX.coerceIn(-1f, 1f)).toInt()
        val moveY = ((baseRect.height() - zoomedHeight) / 2f * offsetY.coerceIn(-1f, 1f)).toInt()
        // The coerceIn bounds keep the zoomed rectangle inside the base region, even after integer
        // truncation of the move.
        val left = (centeredLeft + moveX).coerceIn(baseRect.left, maxX)
        val top = (centeredTop + moveY).coerceIn(baseRect.top, maxY)
        return Rect(left, top, left + zoomedWidth, top + zoomedHeight)
    }

    private fun fitCenterRect(bitmap: Bitmap, destRect: RectF, renderScale: Float = 1f): RectF {
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val targetRatio = destRect.width() / destRect.height()
        val fittedRect = if (sourceRatio > targetRatio) {
            val fittedHeight = destRect.width() / sourceRatio
            val top = destRect.top + ((destRect.height() - fittedHeight) / 2f)
            RectF(destRect.left, top, destRect.right, top + fittedHeight)
        } else {
            val fittedWidth = destRect.height() * sourceRatio
            val left = destRect.left + ((destRect.width() - fittedWidth) / 2f)
            RectF(left, destRect.top, left + fittedWidth, destRect.bottom)
        }
        val safeScale = renderScale.coerceIn(0.75f, 1f)
        if (safeScale >= 0.999f) return fittedRect
        val scaledWidth = fittedRect.width() * safeScale
        val scaledHeight = fittedRect.height() * safeScale
        val cx = fittedRect.centerX()
        val cy = fittedRect.centerY()
        return RectF(
            cx - scaledWidth / 2f,
            cy - scaledHeight / 2f,
            cx + scaledWidth / 2f,
            cy + scaledHeight / 2f
        )
    }

    private fun headX(rect: RectF, value: Float): Float = rect.left + (rect.width() * value)

    private fun headY(rect: RectF, value: Float): Float = rect.top + (rect.height() * value)

    private fun headOnlyPath(rect: RectF): Path {
        return Path().apply {
            moveTo(headX(rect, 0.50f), headY(rect, 0.020f))
            cubicTo(headX(rect, 0.17f), headY(rect, 0.020f), headX(rect, 0.04f), headY(rect, 0.27f), headX(rect, 0.08f), headY(rect, 0.53f))
            cubicTo(headX(rect, 0.12f), headY(rect, 0.75f), headX(rect, 0.31f), headY(rect, 0.88f), headX(rect, 0.50f), headY(rect, 0.90f))
            cubicTo(headX(rect, 0.69f), headY(rect, 0.88f), headX(rect, 0.88f), headY(rect, 0.75f), headX(rect, 0.92f), headY(rect, 0.53f))
            cubicTo(headX(rect, 0.96f), headY(rect, 0.27f), headX(rect, 0.83f), headY(rect, 0.02f), headX(rect, 0.50f), headY(rect, 0.02f))
            close()
        }
    }

    private fun panelX(rect: RectF, value: Float): Float = rect.left + (rect.width() * value)

    private fun panelY(rect: RectF, value: Float): Float = rect.top + (rect.height() * value)

    /**
     * Builds an octagon over the panel. The top corners are cut by 8% of width and height and the
     * bottom corners by 10%, so a 326×462 panel loses about 26×37 pixels at each top corner and
     * 33×46 at each bottom corner.
     */
    private fun portraitPanelPath(rect: RectF): Path {
        return Path().apply {
            moveTo(panelX(rect, 0.08f), panelY(rect, 0.00f))
            lineTo(panelX(rect, 0.92f), panelY(rect, 0.00f))
            lineTo(panelX(rect, 1.00f), panelY(rect, 0.08f))
            lineTo(panelX(rect, 1.00f), panelY(rect, 0.90f))
            lineTo(panelX(rect, 0.90f), panelY(rect, 1.00f))
            lineTo(panelX(rect, 0.10f), panelY(rect, 1.00f))
            lineTo(panelX(rect, 0.00f), panelY(rect, 0.90f))
            lineTo(panelX(rect, 0.00f), panelY(rect, 0.08f))
            close()
        }
    }

    /**
     * Drawing order decides what is visible: template, portrait, match info block, field text,
     * timestamp, score and footer, each painted over the previous ones. The returned bitmap is
     * always 941×1672 in ARGB_8888.
     */
    fun renderCardToBitmap(context: Context, data: CustomCardData): Bitmap {
        val baseWidth = BASE_WIDTH.toInt()
        val baseHeight = TEMPLATE_HEIGHT.toInt()
        val bitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(1f, 1f)

        // Any state other than the three listed uses the same colour as PRE-MATCH; the colour
        // tints borders, labels, the divider and the timestamp.
        val themeColor = when (data.cardState) {
            "PRE-MATCH" -> Color.parseColor("#FF9100")
            "LIVE" -> Color.parseColor("#E91E63")
            "FINAL" -> Color.parseColor("#FFD700")
            else -> Color.parseColor("#FF9100")
        }

        // The template is stretched to the full bitmap whatever its intrinsic size; if getDrawable
        // returns null, a solid dark fill stands in so later layers still have a background.
        val templateRes = portraitTemplateRes(data.teamCountry, data.cardState)
        val templateDrawable = context.getDrawable(templateRes)
        if (templateDrawable != null) {
            templateDrawable.setBounds(0, 0, baseWidth, baseHeight)
            templateDrawable.draw(canvas)
        } else {
            canvas.drawRect(0f, 0f, BASE_WIDTH, TEMPLATE_HEIGHT, Paint().apply {
                color = Color.parseColor("#0A0D13")
                style = Paint.Style.FILL
            })
        }

        // Returning here skips every overlay, so a baked card with no selfie is exactly the
        // template artwork.
        if (usesBundledBakedFanCard(data.selfieUri, data.teamCountry, data.cardState)) {
            return bitmap
        }

        // Fill everything below the visible template height with black.
        canvas.drawRect(0f, TEMPLATE_HEIGHT, BASE_WIDTH, TEMPLATE_HEIGHT, Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        })

        // Draw the portrait. Baked round-of-16 cards use the whole normalized source;
        // other cards keep the user-adjustable crop.
        val pl = portraitPanelLeft(data.teamCountry, data.cardState)
        val pt = portraitPanelTop(data.teamCountry, data.cardState)
        val pw = portraitPanelWidth(data.teamCountry, data.cardState)
        val ph = portraitPanelHeight(data.teamCountry, data.cardState)

        // A null bitmap skips the whole portrait block, leaving the template's own panel visible.
        val selfieBmp = if (usesBundledBakedFanCard(data.selfieUri, data.teamCountry, data.cardState)) null else loadSelfieBitmap(context, data.selfieUri, data.teamCountry, data.cardState)
        if (selfieBmp != null) {
            // The save and restore pair limits the octagon clip to the portrait, so text drawn
            // afterwards is not clipped.
            canvas.save()
            val destRect = RectF(pl, pt, pl + pw, pt + ph)
            val panelPath = portraitPanelPath(destRect)
            canvas.clipPath(panelPath)
            // The black fill shows wherever the portrait does not cover the panel, for example
            // around an inset baked portrait.
            canvas.drawPath(panelPath, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.FILL
            })

            val isUploadedRound16Portrait = usesBakedRoundOf16PortraitTemplate(data.teamCountry, data.cardState)
            // Baked portraits are already cut to the panel ratio by normalizePortraitSource, so
            // the full bitmap is used. Other cards apply the user's zoom and offsets at the panel
            // ratio pw/ph.
            val srcRect = if (isUploadedRound16Portrait) {
                Rect(0, 0, selfieBmp.width, selfieBmp.height)
            } else {
                centerCropRect(selfieBmp, pw / ph, data.portraitZoom, data.portraitOffsetX, data.portraitOffsetY)
            }

            // With the 0.94 baked scale, the full portrait is first stretched over the whole panel
            // at alpha 180 as a backdrop, so the inset copy drawn next has no bare black margin.
            if (isUploadedRound16Portrait && roundOf16PortraitRenderScale() < 0.999f) {
                val blurRect = Rect(0, 0, selfieBmp.width, selfieBmp.height)
                val blurPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
                    isAntiAlias = true
                    alpha = 180
                }
                canvas.drawBitmap(selfieBmp, blurRect, destRect, blurPaint)
            }

            // Baked round-of-16 portraits are drawn inset by their render scale; others fill the panel.
            val renderScale = if (isUploadedRound16Portrait) roundOf16PortraitRenderScale() else EXPORT_SCALE
            // Example: a 382×706 panel at scale 0.94 gives insets of 11.46 horizontally and 21.18
            // vertically on each side.
            val inset = if (renderScale < 0.999f) {
                val fw = destRect.width() * (1f - renderScale) / 2f
                val fh = destRect.height() * (1f - renderScale) / 2f
                Triple(fw, fh, renderScale)
            } else {
                Triple(0f, 0f, 1f)
            }
            val scaledDest = if (inset.third < 0.999f) RectF(
                destRect.left + inset.first,
                destRect.top + inset.second,
                destRect.right - inset.first,
                destRect.bottom - inset.second
            ) else destRect
            val selfiePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
                isAntiAlias = true
            }
            canvas.drawBitmap(selfieBmp, srcRect, scaledDest, selfiePaint)
            canvas.restore()
        }

        // Draw text field values; baked round-of-16 cards skip these overlays.
        val ownerValueY = if (data.cardState == "FINAL") 897f else 873f
        val vaultValueY = if (data.cardState == "FINAL") 948f else 924f
        // Owner name and vault ID are not printed on baked Pre-Match fan cards
        val bakeFrameOccupied = usesBakedRoundOf16PortraitTemplate(data.teamCountry, data.cardState)
        // The opaque match info block goes under the field values, which are drawn over it.
        if ((data.cardState == "PRE-MATCH" || data.cardState == "FINAL") && !bakeFrameOccupied) {
            drawMatchInfoOverlay(data, canvas, themeColor)
        }

        if (!bakeFrameOccupied) {
            // Both values start at size 21 from x=266 and shrink to fit 610 pixels; the 34-pixel
            // height is used only to centre the baseline.
            drawTemplateFieldText(canvas, data.ownerName, 266f, ownerValueY, 610f, 34f, 21f, Color.WHITE)
            drawTemplateFieldText(canvas, data.vaultId, 266f, vaultValueY, 610f, 34f, 21f, Color.WHITE)
        }
        if (!data.savedTimestamp.isNullOrBlank() && !bakeFrameOccupied) {
            // Each state puts the timestamp at a different template row; PRE-MATCH and any unknown
            // state use 1269.
            val timestampY = when (data.cardState) {
                "LIVE" -> 1135f
                "FINAL" -> 1048f
                else -> 1269f
            }
            drawTemplateFieldText(canvas, data.savedTimestamp, 266f, timestampY, 610f, 34f, 20f, themeColor)
        }

        // FINAL cards show the score in a centered slot.
        if (data.cardState == "FINAL" && data.scoreHome.isNotBlank() && data.scoreAway.isNotBlank() && data.scoreHome != "-" && data.scoreAway != "-") {
            val scoreWidth = 175f
            val scoreHeight = 78f
            val scoreCenterX = 670f
            val scoreY = 1112f
            drawSlotText(
                canvas = canvas,
                value = "${data.scoreHome}  :  ${data.scoreAway}",
                left = scoreCenterX,
                top = scoreY,
                width = scoreWidth,
                height = scoreHeight,
                textSize = 38f,
                color = Color.WHITE,
                align = Paint.Align.CENTER
            )
        }

        // The vault footer is drawn once the card has a saved time or a vault ID.
        if (!data.savedTimestamp.isNullOrBlank() || data.vaultId.isNotBlank()) {
            // The footer is drawn even on baked cards whenever a vault ID or timestamp exists, and
            // it covers y=1450..1640.
            drawSavedVaultFooter(canvas, themeColor, data)
        }

        return bitmap
    }

    // Draws text inside a translucent rounded slot.
    private fun drawSlotText(
        canvas: Canvas,
        value: String,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        textSize: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT
    ) {
        // Draw subtle translucent box background for text
        val bg = Paint().apply {
            this.color = Color.parseColor("#550A0D13") // semi-transparent dark
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(RectF(left, top, left + width, top + height), 6f, 6f, bg)

        val textPaint = Paint().apply {
            this.color = color
            this.textSize = textSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            isAntiAlias = true
            isSubpixelText = true
            isLinearText = false
            hinting = Paint.HINTING_ON
            textAlign = align
        }

        // Left and right alignment keep 10 pixels of padding inside the slot; centred text is
        // anchored at the slot's midpoint.
        val textX = when (align) {
            Paint.Align.CENTER -> left + (width / 2f)
            Paint.Align.RIGHT -> left + width - 10f
            else -> left + 10f
        }
        // Vertically center text baseline
        val textY = top + (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(value.uppercase(Locale.ROOT), textX, textY, textPaint)
    }

    private fun drawTemplateFieldText(
        canvas: Canvas,
        value: String,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        textSize: Float,
        color: Int
    ) {
        val textPaint = Paint().apply {
            this.color = color
            this.textSize = textSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            isAntiAlias = true
            isSubpixelText = true
            isLinearText = false
            hinting = Paint.HINTING_ON
            textAlign = Paint.Align.LEFT
            isFakeBoldText = true
        }

        val display = value.uppercase(Locale.ROOT)
        var currentSize = textSize
        // Shrinks the text one pixel at a time until it fits or reaches 14; text still too wide at
        // 14 is drawn overflowing.
        while (textPaint.measureText(display) > width && currentSize > 14f) {
            currentSize -= 1f
            textPaint.textSize = currentSize
        }

        val textY = top + (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(display, left, textY, textPaint)
    }

    private fun drawTemplateLabel(canvas: Canvas, value: String, left: Float, top: Float, width: Float, height: Float) {
        val bg = Paint().apply {
            color = Color.parseColor("#D10A0D13")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(RectF(left, top, left + width, top + height), 4f, 4f, bg)
        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 15f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            isAntiAlias = true
            isSubpixelText = true
            isLinearText = false
            hinting = Paint.HINTING_ON
            textAlign = Paint.Align.LEFT
        }
        val textY = top + (height / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(value.uppercase(Locale.ROOT), left + 8f, textY, textPaint)
    }

    /**
     * Like drawTemplateFieldText, but the caller passes the vertical centre directly and the size
     * floor is 16. left is the anchor for the given alignment, so it is the centre point when
     * align is CENTER.
     */
    private fun drawFitText(
        canvas: Canvas,
        value: String,
        left: Float,
        centerY: Float,
        maxWidth: Float,
        startSize: Float,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT
    ) {
        val textPaint = Paint().apply {
            this.color = color
            textSize = startSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            isAntiAlias = true
            isSubpixelText = true
            hinting = Paint.HINTING_ON
            textAlign = align
            isFakeBoldText = true
        }
        var current = startSize
        val display = value.uppercase(Locale.ROOT)
        while (textPaint.measureText(display) > maxWidth && current > 16f) {
            current -= 1f
            textPaint.textSize = current
        }
        val y = centerY - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(display, left, y, textPaint)
    }

    /**
     * Draws an opaque block 829 wide from y=805, 600 tall for FINAL and 500 otherwise, with a
     * title, the match name, a divider and fixed info rows. FINAL shows score, stadium and date;
     * other states show stadium, date, time and zone.
     */
    private fun drawMatchInfoOverlay(data: CustomCardData, canvas: Canvas, themeColor: Int) {
        val left = 56f
        val top = 805f
        val width = 829f
        val isFinal = data.cardState == "FINAL"
        val height = if (isFinal) 600f else 500f
        val corner = 18f
        val rect = RectF(left, top, left + width, top + height)

        // Same score test as renderCardToBitmap; without a score, FINAL shows "PENDING RESULT" in
        // the first row.
        val hasScore = data.scoreHome.isNotBlank() && data.scoreAway.isNotBlank() && data.scoreHome != "-" && data.scoreAway != "-"
        val stateText = if (isFinal) "FINAL / MATCH MEMORY" else "ROUND OF 16 / PRE-MATCH"

        // Background block with thick contrast border so export always shows readable match info.
        val bg = Paint().apply {
            color = Color.parseColor("#FF06070A")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(rect, corner, corner, bg)

        val inner = Paint().apply {
            color = Color.parseColor("#33000000")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawRoundRect(RectF(left + 4f, top + 4f, left + width - 4f, top + height - 4f), corner, corner, inner)

        val border = Paint().apply {
            color = themeColor
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        canvas.drawRoundRect(rect, corner, corner, border)

        val cardLeft = left + 34f
        val cardRight = left + width - 34f

        drawFitText(canvas, stateText, cardLeft, top + 42f, cardRight - cardLeft, 21f, themeColor)
        drawFitText(canvas, data.matchName, cardLeft, top + 93f, cardRight - cardLeft, 48f, Color.WHITE)

        val divider = Paint().apply {
            color = Color.argb(130, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
            strokeWidth = 2f
            isAntiAlias = true
        }
        canvas.drawLine(cardLeft, top + 126f, cardRight, top + 126f, divider)

        // Rows start 148 below the block top and are spaced 62 apart. The fourth PRE-MATCH row
        // ends at 805+148+186+49=1188, inside the 1305 bottom edge. Labels fit in 142 pixels, and
        // values start 184 in, keeping 20 pixels clear of the right edge.
        fun drawInfoRow(index: Int, label: String, value: String) {
            val rowTop = top + 148f + (index * 62f)
            val rowH = 49f
            val row = RectF(cardLeft, rowTop, cardRight, rowTop + rowH)
            val rowBg = Paint().apply {
                color = Color.parseColor("#B512141A")
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            canvas.drawRoundRect(row, 9f, 9f, rowBg)
            val rowBorder = Paint().apply {
                color = Color.argb(70, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                isAntiAlias = true
            }
            canvas.drawRoundRect(row, 9f, 9f, rowBorder)
            drawFitText(canvas, label, cardLeft + 18f, rowTop + rowH / 2f, 142f, 17f, themeColor)
            drawFitText(canvas, value, cardLeft + 184f, rowTop + rowH / 2f, cardRight - cardLeft - 204f, 29f, Color.WHITE)
        }

        if (isFinal) {
            val scoreText = if (hasScore) "${data.scoreHome} - ${data.scoreAway}" else "PENDING RESULT"
            drawInfoRow(0, "SCORE", scoreText)
            drawInfoRow(1, "STADIUM", data.eventPlace)
            drawInfoRow(2, "DATE", data.eventDate)
        } else {
            drawInfoRow(0, "STADIUM", data.eventPlace)
            drawInfoRow(1, "DATE", data.eventDate)
            drawInfoRow(2, "TIME", data.eventTime)
            drawInfoRow(3, "ZONE", data.timezone)
        }
    }

    /**
     * The title and timestamp are centred at x=470 and may shrink to fit 716 pixels; the timestamp
     * line is drawn only when one exists.
     */
    private fun drawSavedVaultFooter(canvas: Canvas, themeColor: Int, data: CustomCardData) {
        val x = 70f
        val y = 1450f
        val w = 800f
        val h = 190f
        val rect = RectF(x, y, x + w, y + h)

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF06070A")
            style = Paint.Style.FILL
        }
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(210, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }

        canvas.drawRoundRect(rect, 18f, 18f, bg)
        canvas.drawRoundRect(rect, 18f, 18f, border)

        drawFitText(canvas, "VAULT SAVED", x + w / 2f, y + 82f, w - 84f, 34f, themeColor, Paint.Align.CENTER)
        if (!data.savedTimestamp.isNullOrBlank()) {
            drawFitText(canvas, data.savedTimestamp, x + w / 2f, y + 126f, w - 84f, 24f, Color.WHITE, Paint.Align.CENTER)
        }
    }

    /**
     * Render a regular card using the appropriate GFX artwork from res/drawable.
     */
    fun renderRegularCardToBitmap(context: Context, cardId: String): Bitmap {
        // Any id not listed falls back to the first regular artwork instead of failing.
        val resId = when (cardId) {
            "REG-01" -> R.drawable.regular_card_01
            "REG-02" -> R.drawable.regular_card_02
            "REG-03" -> R.drawable.regular_card_03
            "REG-04" -> R.drawable.regular_card_04
            "REG-05" -> R.drawable.regular_card_05
            "REG-06" -> R.drawable.regular_card_06
            "REG-07" -> R.drawable.regular_card_07
            "REG-08" -> R.drawable.regular_card_08
            else -> R.drawable.regular_card_01
        }
        return BitmapFactory.decodeResource(context.resources, resId)
    }

    /**
     * Saves a Bitmap to cache, generates a share Intent, and launches sharing!
     */
    fun shareCardImage(context: Context, cardBitmap: Bitmap, editionId: String) {
        // Any exception from writing, URI creation or launching is caught, logged and shown as a
        // toast, so callers get no failure signal.
        try {
            // 1. Save to cache directory
            val cachePath = File(context.cacheDir, "shared_images")
            cachePath.mkdirs() // Create shared_images dir if not present
            // Replacing "/" and "-" with "_" keeps the edition id from creating subdirectories;
            // the same edition overwrites its earlier cached file.
            val safeEdition = editionId.replace("/", "_").replace("-", "_")
            val file = File(cachePath, "vexstars_card_$safeEdition.png")

            FileOutputStream(file).use { fileOutputStream ->
                cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            }

            // 2. Get content URI via FileProvider
            val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

            // 3. Create Share Intent
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // Setting ClipData along with FLAG_GRANT_READ_URI_PERMISSION lets the grant travel
                // with the intent to whichever app the user picks.
                clipData = ClipData.newUri(context.contentResolver, "VexStars Card", fileUri)
                putExtra(Intent.EXTRA_STREAM, fileUri)
                type = "image/png"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Share VexStars Card")
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val packageManager = context.packageManager
            // Each activity that can handle the share is also granted read access explicitly.
            val resInfoList = packageManager.queryIntentActivities(shareIntent, 0)
            for (resolveInfo in resInfoList) {
                context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            context.startActivity(chooser)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Card export share failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true only when the PNG was written and registered. A toast reports success or
     * failure in either case.
     */
    fun saveCardImageToPictures(context: Context, cardBitmap: Bitmap, editionId: String): Boolean {
        val safeEdition = editionId.replace("/", "_").replace("-", "_")
        val fileName = "vexstars_card_${safeEdition}.png"

        return try {
            // On Android Q and later the entry is inserted with IS_PENDING=1 and switched to 0
            // only after the write, so gallery apps do not list a half-written file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/VexStars")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Could not create gallery image")
                // A null stream, or a compress call that returns false, raises an exception that
                // the catch turns into a false result.
                resolver.openOutputStream(uri)?.use { stream ->
                    if (!cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw IllegalStateException("Could not write gallery image")
                    }
                } ?: throw IllegalStateException("Could not write gallery image")
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                // Before Android Q the file is written straight into the public Pictures subfolder
                // and then registered with MediaStore through insertImage.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VexStars")
                dir.mkdirs()
                val file = File(dir, fileName)
                file.outputStream().use { stream ->
                    if (!cardBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw IllegalStateException("Could not write gallery image")
                    }
                }
                MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, fileName, "VexStars card export")
            }
            Toast.makeText(context, "Downloaded to Gallery > VexStars album", Toast.LENGTH_LONG).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Save failed: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }
}
