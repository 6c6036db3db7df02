/*
 * Builds the bitmaps used as map markers and converts search-service points into map coordinates.
 * createMarkerIcon picks and scales a drawable for an IconType. For a highlighted marker with a
 * non-blank label, it passes that bitmap to withLabel, which draws the icon and a rounded text box
 * side by side in one new bitmap. withLabel also computes an anchor that keeps the icon's bottom
 * center on the point. createDotBitmap and loadScaledDrawable produce the small bitmaps that
 * RouteOverlay caches, and toLatLng and toLatLngs turn LatLonPoint values into LatLng, failing on
 * null. All methods sit in the companion object and keep no state between calls.
 */
package amap.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import kotlin.math.ceil
import kotlin.math.max
import com.cmcc.travelerdialer.R

abstract class MarkerUtils {

    companion object {

        /**
         * Returns a new bitmap with base at the bottom left and the label box to its right,
         * centered vertically. labelMaxWidthPx caps the whole box width, padding included, and
         * null lets the box fit the label on one line.
         */
        fun withLabel(
            context: Context,
            base: Bitmap,
            label: String,
            labelMaxWidthPx: Float?
        ): MarkerIconDescriptor {
            // Sizes below are dp converted to pixels; with density 2, gap is 12, padding 20,
            // corner radius 12 and text size 24.
            val density = context.resources.displayMetrics.density
            val gap = (6 * density).toInt()
            val padding = (10 * density).toInt()
            val cornerRadius = 6f * density

            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#333333")
                textSize = 12f * density
                typeface = Typeface.DEFAULT_BOLD
            }

            // The wrapping width is the space inside the padding, at least 1, so a 200 px cap with
            // 20 px padding leaves 160. Without a cap it is the label's measured one-line width
            // rounded up, so StaticLayout has no reason to wrap.
            val maxTextWidth = if (labelMaxWidthPx != null) {
                max((labelMaxWidthPx - padding * 2).toInt(), 1)
            } else {
                val singleLineWidth = ceil(textPaint.measureText(label)).toInt().coerceAtLeast(1)
                singleLineWidth
            }

            val textLayout = StaticLayout.Builder.obtain(label, 0, label.length, textPaint, maxTextWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .apply {
                    setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                }
                .build()

            // Uses the widest laid-out line, rounded up, which can be narrower than maxTextWidth
            // when wrapped lines end short, so the box shrinks to the text.
            val textWidth = (0 until textLayout.lineCount)
                .fold(0f) { acc, index -> max(acc, textLayout.getLineWidth(index)) }
                .let { ceil(it).toInt() }

            // Text plus padding on both sides, clamped to the cap and to at least one pixel more
            // than the padding; for example, 150 px of text gives 190, which fits a 200 cap.
            val boxWidth = (textWidth + padding * 2)
                .coerceAtMost(labelMaxWidthPx?.toInt() ?: Int.MAX_VALUE)
                .coerceAtLeast(padding * 2 + 1)
            // Above and below the text, gap is used rather than padding.
            val boxHeight = textLayout.height + gap * 2

            // Continuing the example with an 84 x 102 base, the width is 84 + 12 + 190 = 286 and
            // the height is the larger of 102 and the box height.
            val totalWidth = base.width + gap + boxWidth
            val totalHeight = max(base.height, boxHeight)

            val result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // The icon sits on the bottom edge, so its tip is the bitmap's bottom row, which
            // anchorY = 1 depends on.
            canvas.drawBitmap(base, 0f, (totalHeight - base.height).toFloat(), null)

            val offsetX = base.width + gap
            val top = (totalHeight - boxHeight) / 2f
            val rect = RectF(
                offsetX.toFloat(),
                top,
                offsetX + boxWidth.toFloat(),
                top + boxHeight.toFloat()
            )

            val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                setShadowLayer(2f * density, 0f, 1f * density, Color.argb(60, 0, 0, 0))
            }

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, boxPaint)

            // StaticLayout draws from the canvas origin, so the canvas is shifted to the box's
            // inner corner and then restored.
            canvas.save()
            canvas.translate(offsetX + padding.toFloat(), top + gap.toFloat())
            textLayout.draw(canvas)
            canvas.restore()

            // The anchor is given as fractions of the result: the icon's horizontal center (42 /
            // 286 ≈ 0.147 in the example) and the bottom edge, so the icon, not the label, points
            // at the location.
            val anchorX = (base.width / 2f) / totalWidth.toFloat()
            val anchorY = 1f

            return MarkerIconDescriptor(result, anchorX, anchorY)
        }

        /**
         * Keeps the input order; a single null element makes toLatLng throw
         * IllegalArgumentException for the whole list.
         */
        fun toLatLngs(shapes: List<LatLonPoint>): ArrayList<LatLng> {
            return shapes.map { toLatLng(it) }.toCollection(ArrayList())
        }

        fun toLatLng(latLonPoint: LatLonPoint?): LatLng {
            requireNotNull(latLonPoint) { "latLonPoint is null" }
            return LatLng(latLonPoint.latitude, latLonPoint.longitude)
        }

        /**
         * Base sizes are fixed pixel values, not scaled by density, multiplied by scaleFactor and
         * truncated, so a highlighted Food icon at 1.5 becomes 210 x 255. Both results must stay
         * at least 1 px, because createScaledBitmap rejects zero. labelMaxWidthPx matters only
         * when a label is drawn.
         */
        fun createMarkerIcon(
            context: Context,
            highlighted: Boolean,
            scaleFactor: Float = 1f,
            markerType: IconType,
            label: String? = null,
            labelMaxWidthPx: Float? = null
        ): MarkerIconDescriptor {
            val res = context.resources
            val bitmap = when (markerType) {
                IconType.Food -> {
                    val source =
                        BitmapFactory.decodeResource(res, R.drawable.map_marker_food)
                    val baseWidth = if (highlighted) 140 else 84
                    val baseHeight = if (highlighted) 170 else 102
                    // filter = false scales without bilinear smoothing.
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        source,
                        (baseWidth * scaleFactor).toInt(),
                        (baseHeight * scaleFactor).toInt(),
                        false
                    )
                    scaledBitmap
                }

                IconType.Attraction -> {
                    val source = BitmapFactory.decodeResource(res, R.drawable.map_marker_attraction)
                    val baseWidth = if (highlighted) 140 else 84
                    val baseHeight = if (highlighted) 170 else 102
                    Bitmap.createScaledBitmap(
                        source,
                        (baseWidth * scaleFactor).toInt(),
                        (baseHeight * scaleFactor).toInt(),
                        false
                    )
                }

                IconType.Hotel -> {
                    val source =
                        BitmapFactory.decodeResource(res, R.drawable.map_marker_hotel)
                    val baseWidth = if (highlighted) 140 else 84
                    val baseHeight = if (highlighted) 170 else 102
                    Bitmap.createScaledBitmap(
                        source,
                        (baseWidth * scaleFactor).toInt(),
                        (baseHeight * scaleFactor).toInt(),
                        false
                    )
                }

                else -> {
                    // Every other IconType value uses this drawable with smaller sizes.
                    val source =
                        BitmapFactory.decodeResource(res, R.drawable.map_marker_other)
                    val baseWidth = if (highlighted) 105 else 63
                    val baseHeight = if (highlighted) 130 else 78
                    Bitmap.createScaledBitmap(
                        source,
                        (baseWidth * scaleFactor).toInt(),
                        (baseHeight * scaleFactor).toInt(),
                        false
                    )
                }
            }

            // Only highlighted markers with non-blank text get a label, which is trimmed first;
            // all others anchor at bottom center (0.5, 1).
            return if (highlighted && !label.isNullOrBlank()) {
                withLabel(context, bitmap, label.trim(), labelMaxWidthPx)
            } else {
                MarkerIconDescriptor(bitmap, 0.5f, 1f)
            }
        }

        /**
         * Draws a white disc with a colored disc inside. With density 3, size is 42 px, radius 21
         * and inner radius 16.5, leaving a 4.5 px rim; at low densities the size never drops below
         * 14 px.
         */
        fun createDotBitmap(context: Context, isGreen: Boolean): Bitmap {
            val density = context.resources.displayMetrics.density
            val size = (14 * density).toInt().coerceAtLeast(14)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val radius = size / 2f
            val innerRadius = radius - (1.5f * density).coerceAtLeast(1.5f)

            val outer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
            canvas.drawCircle(radius, radius, radius, outer)

            val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isGreen) Color.parseColor("#34C759") else Color.parseColor("#FF3B30")
                style = Paint.Style.FILL
            }
            canvas.drawCircle(radius, radius, innerRadius, inner)
            return bitmap
        }

        /**
         * Renders the drawable into a new bitmap at scaleFactor times its intrinsic size, so 48 x
         * 48 at 1.5 gives 72 x 72. Throws IllegalArgumentException when the resource yields no
         * drawable.
         */
        fun loadScaledDrawable(context: Context, resId: Int, scaleFactor: Float): Bitmap {
            val drawable = context.getDrawable(resId) ?: throw IllegalArgumentException("Drawable not found for resId=$resId")
            // Intrinsic size is -1 for drawables without one; those fall back to 1, and each
            // scaled side is floored at 1 px because createBitmap rejects zero.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
            val scaledWidth = (width * scaleFactor).toInt().coerceAtLeast(1)
            val scaledHeight = (height * scaleFactor).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // A drawable paints into its bounds, so setting them is what makes it fill the scaled
            // bitmap.
            drawable.setBounds(0, 0, scaledWidth, scaledHeight)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
