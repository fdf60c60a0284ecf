/*
 * Draws translated text onto a mutable page bitmap from JSON region descriptions and returns a
 * JSON array, aligned with regions by index, holding each region's chosen font size in display
 * units or null. reflow runs first: it lays out neighbouring unrotated regions together in shared
 * space, rewrites their polygons and may mark them layout_failed. The main loop then fits the
 * largest font size per region, tries alternative boxes when nothing fits, and records outlined
 * text, horizontal or in vertical columns, plus an optional badge into a Picture. Last, the source
 * boxes of regions not rendered are cleared on the bitmap and the recording is composited on top.
 * checkActive is invoked before each region and each reflow group.
 */
package expo.modules.toonswitchvision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.icu.text.BreakIterator
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.round
import kotlin.math.sign

object FlatPageRenderer {
  /**
   * Requires a mutable bitmap and a display width in (0, 200000]. Polygons are normalized to 0..1,
   * sourceBox and layoutBox are in bitmap pixels, and font sizes are in display units. A failed
   * require or JSON lookup throws and ends the whole call; before the final erase only the region
   * objects have been edited, not the bitmap's pixels.
   */
  fun draw(
    bitmap: Bitmap,
    regions: JSONArray,
    typeface: Typeface,
    displayWidth: Double,
    checkActive: () -> Unit
  ): JSONArray {
    require(bitmap.isMutable)
    require(displayWidth.isFinite() && displayWidth > 0 && displayWidth <= 200_000)
    // Bitmap pixels per display unit, e.g. a 1000 px wide bitmap shown 400 wide gives 2.5.
    val scale = (bitmap.width / displayWidth).toFloat()
    // 4.5% of the display width clamped to 14..24: width 400 gives 18, 200 gives 14, 1000 gives
    // 24.
    val maxSize = floor(min(24.0, max(14.0, displayWidth * .045))).toInt()
    // One paint is shared by fitting and drawing; textSize, style and color are set again before
    // each use.
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.typeface = typeface
    }
    // Must precede the loop, which reads the polygons, statuses and bubble flags that reflow
    // edits. The map holds, per reflowed region index, its pixel box and the shared font size.
    val geometry = reflow(regions, bitmap, scale, maxSize, paint, checkActive)
    // Text goes to a Picture, so the luminance samples below read the untouched page and the final
    // erase cannot wipe freshly drawn text.
    val picture = Picture()
    val canvas = picture.beginRecording(bitmap.width, bitmap.height)
    val results = JSONArray()
    // Scratch rect reused for every vertical glyph's ink bounds.
    val verticalBounds = Rect()
    try {
      for (index in 0 until regions.length()) {
        checkActive()
        val region = regions.getJSONObject(index)
        if (region.optString("processingStatus") != "rendered") {
          results.put(JSONObject.NULL)
          continue
        }
        val text = regionText(region)
        require(text.isNotEmpty())
        val polygon = region.getJSONArray("polygon")
        // Between 3 and 256 points, each an [x, y] pair checked below to be finite and within
        // 0..1.
        require(polygon.length() in 3..256)
        val xs = List(polygon.length()) {
          polygon.getJSONArray(it).getDouble(0)
        }
        val ys = List(polygon.length()) {
          polygon.getJSONArray(it).getDouble(1)
        }
        require((xs + ys).all { it.isFinite() && it in 0.0..1.0 })
        // Reflowed regions take their group-assigned box; others take the pixel bounding box of
        // their polygon.
        val bounds = geometry[index]?.first ?: RectF(
          (bitmap.width * xs.min()).toFloat(),
          (bitmap.height * ys.min()).toFloat(),
          (bitmap.width * xs.max()).toFloat(),
          (bitmap.height * ys.max()).toFloat()
        )
        val rotation = region.optDouble("rotationDegrees", 0.0)
        require(rotation.isFinite() && rotation in -360.0..360.0)
        val sign = sign(rotation).toInt()
        // Unrotate a tilted quadrilateral to get its upright bounds
        if (sign != 0 && polygon.length() == 4 && abs(ys[1] - ys[0]) > 1e-6) {
          val corners = FloatArray(8)
          for (corner in 0 until 4) {
            corners[corner * 2] = (bitmap.width * xs[corner]).toFloat()
            corners[corner * 2 + 1] = (ys[corner] * bitmap.height).toFloat()
          }
          Matrix().apply {
            setRotate(-rotation.toFloat(), bounds.centerX(), bounds.centerY())
            mapPoints(corners)
          }
          // The axis-aligned hull of the four unrotated corners replaces the box; the canvas
          // rotation later turns the text back to the polygon's tilt.
          var left = corners[0]
          var top = corners[1]
          var right = corners[0]
          var bottom = corners[1]
          for (corner in 1 until 4) {
            left = min(left, corners[corner * 2])
            top = min(top, corners[corner * 2 + 1])
            right = max(right, corners[corner * 2])
            bottom = max(bottom, corners[corner * 2 + 1])
          }
          bounds.set(left, top, right, bottom)
        }
        // Less than one pixel in either direction throws.
        require(bounds.width() >= 1f && bounds.height() >= 1f)
        // Pre-inset copy, kept as the first rescue candidate for unrotated regions.
        val originalBounds = RectF(bounds)
        val reflowed = geometry.containsKey(index)
        // Reflowed boxes get no inset because reflow already inset the group box. At scale 2.5 a
        // bubble with a layout box loses 5 px per side and others 2.5 px; boxes too small to keep
        // 1 px are left as they are.
        val inset = if (reflowed) {
          0f
        } else if (region.optBoolean("bubble") && region.has("layoutBox")) {
          2 * scale
        } else {
          scale
        }
        if (bounds.width() > inset * 2 + 1 && bounds.height() > inset * 2 + 1) {
          bounds.inset(inset, inset)
        }
        // Sample the background brightness to pick a readable default text color
        val luminance = listOf(
          .15f to .15f,
          .85f to .15f,
          .5f to .5f,
          .15f to .85f,
          .85f to .85f
        ).map { (x, y) ->
          val sampleX = (bounds.left + bounds.width() * x).toInt().coerceIn(0, bitmap.width - 1)
          // coerceIn keeps each sample inside the bitmap even when the box reaches past its edges.
          val sampleY = (bounds.top + bounds.height() * y).toInt().coerceIn(0, bitmap.height - 1)
          val color = bitmap.getPixel(sampleX, sampleY)
          (
            Color.red(color) * 299
              + Color.green(color) * 587
              + Color.blue(color) * 114
            ) / 1000
        }.sorted()
        // Weights 299/587/114 give a 0..255 brightness; after sorting, index 2 is the median of
        // the five samples. An explicit fontColor wins, and parseColor throws on a string it
        // cannot parse.
        paint.color = if (region.has("fontColor")) {
          Color.parseColor(region.getString("fontColor"))
        } else if (luminance[2] < 128) {
          Color.WHITE
        } else {
          Color.BLACK
        }
        val vertical = region.optString("orientation") == "vertical"
        // Horizontal regions pass an empty glyph list, which fits ignores for them.
        val glyphs = if (vertical) glyphs(text) else emptyList()
        require(!vertical || glyphs.isNotEmpty())
        // Lower bound of the size search; bubbles never go below 8 on the first attempt.
        val minimum = if (region.optBoolean("bubble")) 8 else 1
        val sourceMaximum = preferredSize(region, bitmap, scale, maxSize)
        // A reflowed size is reused; otherwise binary search from minimum to the preferred size,
        // where 0 means even the minimum does not fit.
        val fittedFontSize = geometry[index]?.second
          ?: fitSize(sourceMaximum, scale, vertical, bounds, glyphs, paint, text, minimum)
        val sourceBox = region.optJSONArray("sourceBox")
        // When the text does not fit, try alternative boxes that do not overlap other rendered regions
        val selectedFontSize = if (fittedFontSize == 0 && !geometry.containsKey(index) && sourceBox != null) {
          // The sourceBox was already validated by reflowBounds to be a non-empty pixel rect
          // inside the bitmap.
          val source = RectF(
            sourceBox.getDouble(0).toFloat(),
            sourceBox.getDouble(1).toFloat(),
            sourceBox.getDouble(2).toFloat(),
            sourceBox.getDouble(3).toFloat()
          )
          val layoutBox = region.optJSONArray("layoutBox")
          // Unrotated regions try the pre-inset box, then the source box; rotated bubbles with a
          // layout box try that box; other rotated regions have no candidate, so the size stays 0.
          val candidates = when {
            sign == 0 -> listOf(originalBounds, source)
            region.optBoolean("bubble") && layoutBox != null -> listOf(
              RectF(
                layoutBox.getDouble(0).toFloat(),
                layoutBox.getDouble(1).toFloat(),
                layoutBox.getDouble(2).toFloat(),
                layoutBox.getDouble(3).toFloat()
              )
            )
            else -> emptyList()
          }
          var rescue: RectF? = null
          var rescueFontSize = fittedFontSize
          for (candidate in candidates) {
            // A candidate is rejected if it touches the current box of any other rendered region,
            // and polygons moved by earlier rescues count at their new place.
            val clear = (0 until regions.length()).none { other ->
              val nearby = regions.getJSONObject(other)
              other != index
                && nearby.optString("processingStatus") == "rendered"
                && RectF.intersects(candidate, reflowBoundsFor(nearby, bitmap, other, geometry))
            }
            if (!clear) {
              continue
            }
            bounds.set(candidate)
            if (sign != 0) {
              // Shrink so the rotated text stays inside the candidate box
              val radians = Math.toRadians(rotation)
              val cosine = abs(cos(radians))
              val sine = abs(sin(radians))
              val width = bounds.width()
              val height = bounds.height()
              // Fraction to remove so the rotated box fits inside the candidate. At 45° on a
              // 100×100 box, cos = sin ≈ .707, both ratios ≈ .707, required ≈ .293, so 14.6 px
              // comes off each side, leaving a 70.7 square whose rotated corners stay within 100.
              val required = 1f - min(
                width / (width * cosine + height * sine),
                height / (width * sine + height * cosine)
              ).toFloat()
              bounds.inset(width * required / 2, height * required / 2)
            }
            // Vertical bubbles may drop to 6 during rescue instead of 8.
            val includeVerticalPadding = vertical && region.optBoolean("bubble")
            val fitted = fitSize(
              sourceMaximum,
              scale,
              vertical,
              bounds,
              glyphs,
              paint,
              text,
              if (includeVerticalPadding) 6 else minimum
            )
            // The strict comparison keeps the first of equally good candidates; starting from 0,
            // any positive fit is taken.
            if (fitted > rescueFontSize) {
              rescue = RectF(bounds)
              rescueFontSize = fitted
            }
          }
          rescue?.let { chosen ->
            bounds.set(chosen)
            // Corners run clockwise from the top-left, rotated forward so the stored normalized
            // polygon matches the drawn orientation.
            val vertices = floatArrayOf(
              bounds.left,
              bounds.top,
              bounds.right,
              bounds.top,
              bounds.right,
              bounds.bottom,
              bounds.left,
              bounds.bottom
            )
            if (sign != 0) {
              Matrix().apply {
                setRotate(rotation.toFloat(), bounds.centerX(), bounds.centerY())
                mapPoints(vertices)
              }
            }
            region.put(
              "polygon",
              JSONArray().apply {
                for (vertex in 0 until 4) {
                  put(
                    JSONArray().apply {
                      put(vertices[vertex * 2] / bitmap.width)
                      put(vertices[vertex * 2 + 1] / bitmap.height)
                    }
                  )
                }
              }
            )
          }
          rescueFontSize
        } else {
          fittedFontSize
        }
        // A failed region returns null here and falls into the erase loop at the end.
        if (selectedFontSize == 0) {
          region.put("processingStatus", "layout_failed")
          results.put(JSONObject.NULL)
          continue
        }
        results.put(selectedFontSize)

        // Display units to pixels, e.g. 12 × 2.5 = 30 px.
        val renderedFontSize = selectedFontSize * scale
        // Narrowed below to where the text ends; it anchors the badge.
        val finalBounds = RectF(bounds)
        val save = canvas.save()
        var rightToLeft = false
        try {
          // Rotation and clip share the box center, so the text turns inside its own box.
          canvas.rotate(rotation.toFloat(), bounds.centerX(), bounds.centerY())
          canvas.clipRect(bounds)
          // Captured because drawStrokeAndFill switches the paint color for the outline.
          val fillColor = paint.color
          if (vertical) {
            // Glyphs run top to bottom in columns ordered right to left
            paint.textSize = renderedFontSize
            val (cellWidth, cellHeight) = measureVerticalCell(glyphs, paint, renderedFontSize)
            // Glyphs per column. The .0001 absorbs float error when the height is an exact
            // multiple of the cell, and at least one row is kept.
            val capacity = max(
              1,
              floor(bounds.height() / cellHeight + .0001f).toInt()
            )
            // Rows are rebalanced after the column count: 10 glyphs with capacity 4 give 3 columns
            // of 4 rows, and 9 glyphs give 3 columns of 3.
            val columns = ceil(glyphs.size.toDouble() / capacity).toInt()
            val rows = ceil(glyphs.size.toDouble() / columns).toInt()
            // Left edge of the rightmost column, with the block of columns centered on the box.
            val startX = bounds.centerX() + columns * cellWidth / 2 - cellWidth
            val startY = bounds.centerY() - rows * cellHeight / 2
            // Cell of the last glyph: column (n-1)/rows from the right, row (n-1)%rows; with 10
            // glyphs in 4 rows that is column 2, row 1.
            finalBounds.set(
              startX
                - (glyphs.size - 1) / rows * cellWidth,
              startY + (glyphs.size - 1) % rows * cellHeight,
              startX - (glyphs.size - 1) / rows * cellWidth + cellWidth,
              startY + ((glyphs.size - 1) % rows + 1) * cellHeight
            )
            glyphs.forEachIndexed { position, glyph ->
              paint.getTextBounds(glyph, 0, glyph.length, verticalBounds)
              // Centers each glyph's ink bounds in its cell rather than aligning baselines.
              val x = startX - (position / rows) * cellWidth + cellWidth / 2 - verticalBounds.exactCenterX()
              val y = startY + (position % rows + .5f) * cellHeight - verticalBounds.exactCenterY()
              drawStrokeAndFill(paint, renderedFontSize, fillColor) {
                canvas.drawText(glyph, x, y, paint)
              }
            }
          } else {
            val layout = horizontalLayout(text, paint, bounds.width(), renderedFontSize)
            val top = bounds.top + (bounds.height() - layout.height) / 2
            val lineIndex = layout.lineCount - 1
            // Caret position after the last character, giving a zero-width rect over the last line
            // as the badge anchor.
            val offset = bounds.left + layout.getPrimaryHorizontal(text.length)
            // A negative paragraph direction marks right-to-left text, which moves the badge to
            // the left.
            rightToLeft = layout.getParagraphDirection(lineIndex) < 0
            finalBounds.set(
              offset,
              top + layout.getLineTop(lineIndex),
              offset,
              top + layout.getLineBottom(lineIndex)
            )
            // StaticLayout draws at the origin, so the canvas is moved to the layout's top-left.
            canvas.translate(bounds.left, top)
            drawStrokeAndFill(paint, renderedFontSize, fillColor) {
              layout.draw(canvas)
            }
          }
        } finally {
          // Undoes rotation, clip and translation before the next region.
          canvas.restoreToCount(save)
        }
        if (region.optJSONObject("machineTranslationBadge") != null) {
          val badge = region.getJSONObject("machineTranslationBadge")
          // mapRect gives the axis-aligned box around the rotated anchor; the badge itself is
          // drawn upright and outside the clip.
          if (sign != 0) {
            Matrix().apply {
              setRotate(rotation.toFloat(), bounds.centerX(), bounds.centerY())
              mapRect(finalBounds)
            }
          }
          drawBadge(
            canvas,
            bitmap,
            finalBounds,
            bounds,
            vertical,
            rightToLeft,
            scale,
            badge
          )
        }
      }
    } finally {
      // Ends the recording even when a region throws, so the exception leaves through a closed
      // Picture.
      picture.endRecording()
    }
    // Clear the source text of every region that was not rendered, then draw the recorded text on top
    val result = Canvas(bitmap)
    // CLEAR sets covered pixels to fully transparent.
    val eraser = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    for (index in 0 until regions.length()) {
      val region = regions.getJSONObject(index)
      if (region.optString("processingStatus") == "rendered") {
        continue
      }
      // Regions without a source box are neither erased nor moved.
      val box = region.optJSONArray("sourceBox") ?: continue
      val erasure = RectF(
        box.getDouble(0).toFloat(),
        box.getDouble(1).toFloat(),
        box.getDouble(2).toFloat(),
        box.getDouble(3).toFloat()
      )
      // The polygon of each region not rendered is reset to the corners of its source box.
      region.put(
        "polygon",
        JSONArray().apply {
          listOf(
            floatArrayOf(erasure.left, erasure.top),
            floatArrayOf(erasure.right, erasure.top),
            floatArrayOf(erasure.right, erasure.bottom),
            floatArrayOf(erasure.left, erasure.bottom)
          ).forEach { corner ->
            put(
              JSONArray().apply {
                put(corner[0] / bitmap.width)
                put(corner[1] / bitmap.height)
              }
            )
          }
        }
      )
      // Erases 32 px beyond the source box on each side, clipped to the page.
      erasure.inset(-32f, -32f)
      erasure.intersect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
      result.drawRect(erasure, eraser)
    }
    // Rendered text is composited only after all erasing is done.
    picture.draw(result)
    return results
  }

  /**
   * Pixel box used for overlap tests: the reflowed box if one exists, otherwise the polygon's
   * bounding box.
   */
  private fun reflowBoundsFor(
    region: JSONObject,
    bitmap: Bitmap,
    index: Int,
    geometry: Map<Int, Pair<RectF, Int>>
  ): RectF {
    geometry[index]?.first?.let { return it }
    val polygon = region.getJSONArray("polygon")
    val xs = List(polygon.length()) {
      polygon.getJSONArray(it).getDouble(0)
    }
    val ys = List(polygon.length()) {
      polygon.getJSONArray(it).getDouble(1)
    }
    return RectF(
      (bitmap.width * xs.min()).toFloat(),
      (bitmap.height * ys.min()).toFloat(),
      (bitmap.width * xs.max()).toFloat(),
      (bitmap.height * ys.max()).toFloat()
    )
  }

  /**
   * One uniform cell for all glyphs: at least size × size, grown to the widest and tallest ink
   * bounds plus padding of 5.5% of size, with a minimum of 1 px. Size 30 gives 1.65 px of padding.
   * Sets paint.textSize as a side effect.
   */
  private fun measureVerticalCell(
    glyphs: List<String>,
    paint: Paint,
    size: Float
  ): Pair<Float, Float> {
    paint.textSize = size
    val measured = Rect()
    val padding = max(1f, size * .055f)
    var width = size
    var height = size
    glyphs.forEach { glyph ->
      paint.getTextBounds(glyph, 0, glyph.length, measured)
      width = max(width, measured.width() + padding)
      height = max(height, measured.height() + padding)
    }
    return width to height
  }

  /**
   * Fits when one cell fits the height and the columns needed, ceil(glyphs / capacity), times the
   * cell width fit the width.
   */
  private fun fitsVertical(
    bounds: RectF,
    glyphs: List<String>,
    paint: TextPaint,
    size: Float
  ): Boolean {
    val (width, height) = measureVerticalCell(glyphs, paint, size)
    val capacity = max(1, floor(bounds.height() / height + .0001f).toInt())
    return height <= bounds.height()
      && ceil(glyphs.size.toDouble() / capacity) * width <= bounds.width()
  }

  private fun fits(
    vertical: Boolean,
    bounds: RectF,
    glyphs: List<String>,
    paint: TextPaint,
    text: String,
    size: Float
  ): Boolean {
    if (vertical) {
      return fitsVertical(bounds, glyphs, paint, size)
    }
    // Horizontal text fits when the wrapped height fits and no line is more than half a pixel
    // wider than the box.
    val layout = horizontalLayout(text, paint, bounds.width(), size)
    return layout.height <= bounds.height()
      && (0 until layout.lineCount).all { line ->
        layout.getLineWidth(line) <= bounds.width() + .5f
      }
  }

  // Binary search for the largest font size that fits the bounds
  private fun fitSize(
    initialHigh: Int,
    scale: Float,
    vertical: Boolean,
    bounds: RectF,
    glyphs: List<String>,
    paint: TextPaint,
    text: String,
    initialLow: Int
  ): Int {
    var low = initialLow
    var high = initialHigh
    var selected = 0
    // Assumes a size that fails means every larger size fails. With low 8 and high 18: 13 fits, so
    // low 14; 16 fails, so high 15; 14 fits, so low 15; 15 fails, so high 14 and the loop stops
    // with 14.
    while (low <= high) {
      val middle = (low + high) / 2
      if (
        fits(
          vertical,
          bounds,
          glyphs,
          paint,
          text,
          middle * scale
        )
      ) {
        selected = middle
        low = middle + 1
      } else {
        high = middle - 1
      }
    }
    return selected
  }

  /**
   * Draws twice: first an outline of 5.5% of size, at least 1 px, in white for black text and
   * black for any other color, then the fill on top. Leaves the paint in FILL style with the given
   * color.
   */
  private fun drawStrokeAndFill(
    paint: TextPaint,
    size: Float,
    color: Int,
    draw: () -> Unit
  ) {
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = max(1f, size * .055f)
    paint.color = if (color == Color.BLACK) Color.WHITE else Color.BLACK
    draw()
    paint.style = Paint.Style.FILL
    paint.color = color
    draw()
  }

  /**
   * Trims, turns each line break and its surrounding whitespace into one space, then drops runs of
   * spaces between two characters that both fall in the listed ranges. The lookahead leaves the
   * second character unconsumed so chains collapse in one pass; "A  \n B" becomes "A B".
   */
  private fun regionText(region: JSONObject): String {
    val text = region.getString("translatedText").trim()
    val withoutLineBreaks = text.replace(Regex("\\s*[\\r\\n]+\\s*"), " ")
    return withoutLineBreaks.replace(
      Regex(
        "([\\u3040-\\u30ff\\u3400-\\u9fff\\uff00-\\uffef\\u3000-\\u303f]) +" +
          "(?=[\\u3040-\\u30ff\\u3400-\\u9fff\\uff00-\\uffef\\u3000-\\u303f])"
      ),
      "$1"
    )
  }

  /**
   * Sets paint.textSize as a side effect. The width is truncated to whole pixels, at least 1, and
   * lines are centered with 1.12 spacing, balanced breaks and no hyphenation.
   */
  private fun horizontalLayout(
    text: String,
    paint: TextPaint,
    width: Float,
    size: Float
  ): StaticLayout {
    paint.textSize = size
    return StaticLayout.Builder.obtain(
      text,
      0,
      text.length,
      paint,
      max(1, width.toInt())
    )
      .setAlignment(Layout.Alignment.ALIGN_CENTER)
      .setIncludePad(false)
      .setLineSpacing(0f, 1.12f)
      .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
      .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
      .build()
  }

  /**
   * Upper bound of the size search. Without sourceFontSize it is min(maximum, 18); the maximum
   * passed from draw is at least 14, so a bubble's floor of 14 never exceeds the ceiling.
   */
  private fun preferredSize(
    region: JSONObject,
    bitmap: Bitmap,
    scale: Float,
    maximum: Int
  ): Int {
    val bubble = region.optBoolean("bubble")
    val ceiling = minOf(maximum, 18)
    val sourceSize = region.optJSONObject("sourceFontSize")
      ?: return ceiling
    val minimum = sourceSize.getDouble("min")
    val median = sourceSize.getDouble("median")
    val maximumSource = sourceSize.getDouble("max")
    // Sizes must be positive, ordered min ≤ median ≤ max, and no larger than the bitmap's longer
    // side, or this throws.
    require(
      minimum.isFinite()
        && minimum > 0
        && minimum <= median
        && median <= maximumSource
        && maximumSource <= max(bitmap.width, bitmap.height)
    )
    val floor = if (bubble) 14 else 1
    // The source median is converted from pixels to display units and enlarged 10%. Example:
    // median 50 px at scale 5 gives round(11.0) = 11. A bubble then clamps this to its floor of 14.
    return round(median / scale * 1.1).toInt().coerceIn(floor, ceiling)
  }

  /**
   * Reads a four-number pixel box under key, or null if absent; values that are not finite, lie
   * outside the bitmap or give no positive extent throw.
   */
  private fun reflowBounds(
    regions: JSONArray,
    bitmap: Bitmap,
    index: Int,
    key: String
  ): RectF? {
    val box = regions.getJSONObject(index).optJSONArray(key) ?: return null
    require(box.length() == 4)
    val values = List(4) { box.getDouble(it) }
    require(values.all { it.isFinite() })
    require(
      values[0] >= 0
        && values[1] >= 0
        && values[2] <= bitmap.width
        && values[3] <= bitmap.height
        && values[2] > values[0]
        && values[3] > values[1]
    )
    return RectF(
      values[0].toFloat(),
      values[1].toFloat(),
      values[2].toFloat(),
      values[3].toFloat()
    )
  }

  /**
   * Lays out groups of unrotated rendered regions in shared space and returns their pixel boxes
   * and shared size, in placement order. Groups that cannot be placed are marked layout_failed;
   * single regions are left to the main loop.
   */
  private fun reflow(
    regions: JSONArray,
    bitmap: Bitmap,
    scale: Float,
    maximum: Int,
    paint: TextPaint,
    checkActive: () -> Unit
  ): Map<Int, Pair<RectF, Int>> {
    val sources = List(regions.length()) {
      reflowBounds(regions, bitmap, it, "sourceBox")
    }
    val layoutBoxes = List(sources.size) {
      reflowBounds(regions, bitmap, it, "layoutBox")
    }
    // Insertion-ordered set of candidate indices; only rendered regions with a source box and
    // rotation exactly 0 take part.
    val remaining = sources.indices.filterTo(mutableSetOf()) {
      sources[it] != null
        && regions.getJSONObject(it).optString("processingStatus") == "rendered"
        && regions.getJSONObject(it).optDouble("rotationDegrees", 0.0) == 0.0
    }
    val withLayoutBox = remaining.filter { layoutBoxes[it] != null }
    // Regions sharing the same layout box and orientation are laid out together first
    val duplicateGroups = withLayoutBox.groupBy { index ->
      layoutBoxes[index]!! to reflowVertical(regions, index)
    }.values.filter { it.size > 1 }.iterator()
    val boxes = linkedMapOf<Int, Pair<RectF, Int>>()
    while (remaining.isNotEmpty()) {
      checkActive()
      // Every shared-layout group is taken before any group seeded from a single remaining region,
      // which is the lowest remaining index.
      val duplicates = if (duplicateGroups.hasNext()) duplicateGroups.next() else null
      val members = duplicates?.toMutableList() ?: mutableListOf(remaining.first())
      remaining.removeAll(members.toSet())
      if (duplicates == null) {
        // Grow the group with remaining regions whose source boxes touch it
        while (true) {
          // Repeats until stable: the union of the members' source boxes absorbs every remaining
          // region of the same orientation that touches it, so chains of touching boxes join one
          // group.
          val group = RectF(sources[members[0]]!!)
          members.drop(1).forEach { group.union(sources[it]!!) }
          val additions = remaining.filter { candidate ->
            reflowVertical(regions, candidate) == reflowVertical(
              regions,
              members[0]
            )
              && RectF.intersects(group, sources[candidate]!!)
          }
          if (additions.isEmpty()) {
            break
          }
          members += additions
          remaining.removeAll(additions.toSet())
        }
      }
      // A region with no partner keeps its own polygon and is fitted by the main loop.
      if (members.size < 2) {
        continue
      }
      // Members are sorted by index, which sets their order of placement.
      members.sort()
      // The layout box is used only when every member has the same one; otherwise the union of
      // their source boxes.
      val sharedLayoutBox = layoutBoxes[members[0]]
        ?.takeIf { box -> members.all { layoutBoxes[it] == box } }
      var bounds = sharedLayoutBox?.let(::RectF)
        ?: RectF(sources[members[0]]!!).apply {
          members.drop(1).forEach { union(sources[it]!!) }
        }
      // Fails the group if its area touches any other region with a source box, using that
      // region's reflowed box when it has already been placed.
      val occupied = sources.indices.any { other ->
        other !in members
          && sources[other] != null
          && RectF.intersects(bounds, boxes[other]?.first ?: sources[other]!!)
      }
      if (occupied) {
        markLayoutFailed(members, regions)
        continue
      }
      val inset = if (sharedLayoutBox != null) 2 * scale else scale
      bounds.inset(inset, inset)
      if (bounds.width() <= 0f || bounds.height() <= 0f) {
        markLayoutFailed(members, regions)
        continue
      }
      // One bubble member makes all members bubbles, which raises their minimum sizes and insets
      // here and in draw.
      if (members.any { regions.getJSONObject(it).optBoolean("bubble") }) {
        members.forEach { regions.getJSONObject(it).put("bubble", true) }
      }
      val regionTexts = members.map { index ->
        regionText(regions.getJSONObject(index)).also { require(it.isNotEmpty()) }
      }
      if (reflowVertical(regions, members[0])) {
        val columns = regionTexts.map(::glyphs)
        val allGlyphs = columns.flatten()
        // Vertical groups search one shared size so the members' columns, measured with a single
        // common cell, fit side by side across the width.
        var low = if (regions.getJSONObject(members[0]).optBoolean("bubble")) 6 else 1
        var high = members.minOf { index ->
          preferredSize(regions.getJSONObject(index), bitmap, scale, maximum)
        }
        var selected = 0
        while (low <= high) {
          val midpoint = (low + high) / 2
          val widths = reflowWidths(allGlyphs, paint, scale, bounds, columns, midpoint)
          if (widths.sum() <= bounds.width()) {
            selected = midpoint
            low = midpoint + 1
          } else {
            high = midpoint - 1
          }
        }
        if (selected == 0) {
          markLayoutFailed(members, regions)
          continue
        }
        val (cellWidth, cellHeight) = measureVerticalCell(allGlyphs, paint, selected * scale)
        val widths = reflowWidths(allGlyphs, paint, scale, bounds, columns, selected)
        // Columns used by a member are its width divided by the cell width, rounded; its height is
        // enough rows for its glyphs. 20 glyphs in 3 columns need 7 rows.
        val heights = columns.mapIndexed { position, glyphs ->
          val columnCount = round(widths[position] / cellWidth)
          ceil(glyphs.size.toDouble() / columnCount).toFloat() * cellHeight
        }
        // Place the members side by side from right to left
        var right = bounds.centerX() + widths.sum() / 2
        // The tallest member is centered vertically and all members share its top.
        val top = bounds.centerY() - heights.max() / 2
        for (position in members.indices) {
          val childBounds = RectF(
            right - widths[position],
            top,
            right,
            top + heights[position]
          )
          right = childBounds.left
          boxes[members[position]] = childBounds to selected
          regions.getJSONObject(members[position]).put(
            "polygon",
            JSONArray().apply {
              listOf(
                floatArrayOf(childBounds.left, childBounds.top),
                floatArrayOf(childBounds.right, childBounds.top),
                floatArrayOf(childBounds.right, childBounds.bottom),
                floatArrayOf(childBounds.left, childBounds.bottom)
              ).forEach { corner ->
                put(
                  JSONArray().apply {
                    put(corner[0] / bitmap.width)
                    put(corner[1] / bitmap.height)
                  }
                )
              }
            }
          )
        }
        continue
      }
      // Horizontal groups share one size, and members are stacked in index order.
      val selectedSize = reflowSelectSize(
        regions.getJSONObject(members[0]).optBoolean("bubble"),
        members,
        regions,
        bitmap,
        scale,
        maximum,
        regionTexts,
        paint,
        bounds
      )
      if (selectedSize == 0) {
        markLayoutFailed(members, regions)
        continue
      }
      val layouts = regionTexts.map {
        horizontalLayout(it, paint, bounds.width(), selectedSize * scale)
      }
      // Stack the members vertically, centered in the shared bounds
      var top = bounds.centerY() - layouts.sumOf { it.height } / 2f
      for (position in members.indices) {
        val childBounds = RectF(
          bounds.left,
          top,
          bounds.right,
          top + layouts[position].height
        )
        top = childBounds.bottom
        boxes[members[position]] = childBounds to selectedSize
        regions.getJSONObject(members[position]).put(
          "polygon",
          JSONArray().apply {
            listOf(
              floatArrayOf(childBounds.left, childBounds.top),
              floatArrayOf(childBounds.right, childBounds.top),
              floatArrayOf(childBounds.right, childBounds.bottom),
              floatArrayOf(childBounds.left, childBounds.bottom)
            ).forEach { corner ->
              put(
                JSONArray().apply {
                  put(corner[0].toDouble() / bitmap.width)
                  put(corner[1].toDouble() / bitmap.height)
                }
              )
            }
          }
        )
      }
    }
    return boxes
  }

  private fun reflowVertical(regions: JSONArray, index: Int): Boolean =
    regions.getJSONObject(index).optString("orientation") == "vertical"

  private fun markLayoutFailed(members: List<Int>, regions: JSONArray) {
    members.forEach { regions.getJSONObject(it).put("processingStatus", "layout_failed") }
  }

  /**
   * Rows per column come from the box height; each member's width is the columns it needs times
   * the cell width. A 300 px height with a 33 px cell gives 9 rows, so 20 glyphs need 3 columns.
   * With no whole row, a single infinite width makes the sum fail the size test.
   */
  private fun reflowWidths(
    glyphs: List<String>,
    paint: TextPaint,
    scale: Float,
    bounds: RectF,
    columns: List<List<String>>,
    fontSize: Int
  ): List<Float> {
    val (cellWidth, cellHeight) = measureVerticalCell(glyphs, paint, fontSize * scale)
    val rows = floor(bounds.height() / cellHeight).toInt()
    if (rows < 1) {
      return listOf(Float.POSITIVE_INFINITY)
    }
    return columns.map { column ->
      ceil(column.size.toDouble() / rows).toFloat() * cellWidth
    }
  }

  private fun reflowLayouts(
    texts: List<String>,
    paint: TextPaint,
    bounds: RectF,
    scale: Float,
    fontSize: Int
  ): List<StaticLayout> =
    texts.map { horizontalLayout(it, paint, bounds.width(), fontSize * scale) }

  /**
   * All members fit when their stacked heights fit the box and no line is more than half a pixel
   * wider than it.
   */
  private fun reflowFits(bounds: RectF, layouts: List<StaticLayout>): Boolean =
    layouts.sumOf { it.height } <= bounds.height()
      && layouts.all { layout ->
        (0 until layout.lineCount).all {
          layout.getLineWidth(it) <= bounds.width() + .5f
        }
      }

  /**
   * Binary search like fitSize between 8 for bubbles, otherwise 1, and the smallest preferred size
   * among the members; 0 means nothing fits.
   */
  private fun reflowSelectSize(
    bubble: Boolean,
    members: List<Int>,
    regions: JSONArray,
    bitmap: Bitmap,
    scale: Float,
    maximum: Int,
    texts: List<String>,
    paint: TextPaint,
    bounds: RectF
  ): Int {
    var low = if (bubble) 8 else 1
    var high = members.minOf { index ->
      preferredSize(regions.getJSONObject(index), bitmap, scale, maximum)
    }
    var selected = 0
    while (low <= high) {
      val midpoint = (low + high) / 2
      val layouts = reflowLayouts(texts, paint, bounds, scale, midpoint)
      if (reflowFits(bounds, layouts)) {
        selected = midpoint
        low = midpoint + 1
      } else {
        high = midpoint - 1
      }
    }
    return selected
  }

  /**
   * Badge sizes are given in display units and scaled to pixels; they must be finite and
   * non-negative, with a positive text size and at most 120 characters of non-blank text.
   */
  private fun drawBadge(
    canvas: Canvas,
    page: Bitmap,
    anchor: RectF,
    bounds: RectF,
    vertical: Boolean,
    rightToLeft: Boolean,
    scale: Float,
    badge: JSONObject
  ) {
    val text = badge.getString("text")
    require(text.isNotBlank() && text.length <= 120)
    val textSize = badge.getDouble("fontSize").toFloat() * scale
    val horizontalPadding = badge.getDouble("inset").toFloat() * scale
    val verticalPadding = badge.getDouble("verticalInset").toFloat() * scale
    val gap = badge.getDouble("gap").toFloat() * scale
    val radius = badge.getDouble("radius").toFloat() * scale
    require(
      listOf(
        textSize,
        horizontalPadding,
        verticalPadding,
        gap,
        radius
      ).all { it.isFinite() && it >= 0f }
    )
    require(textSize > 0f)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.SANS_SERIF
      this.textSize = textSize
    }
    val textWidth = paint.measureText(text)
    val width = textWidth + horizontalPadding * 2
    val height = paint.fontMetrics.descent - paint.fontMetrics.ascent + verticalPadding * 2
    // Vertical text puts the badge centered below its anchor; horizontal text puts it beside the
    // anchor, to the right or, for right-to-left text, to the left, vertically centered.
    var left = if (vertical) {
      anchor.centerX() - width / 2
    } else if (rightToLeft) {
      anchor.left - gap - width
    } else {
      anchor.right + gap
    }
    var top = if (vertical) {
      anchor.bottom + gap
    } else {
      anchor.centerY() - height / 2
    }
    // Move the badge below or beside the text when it would leave the page
    if (!vertical && (left < 0 || left + width > page.width)) {
      left = if (rightToLeft) {
        bounds.right - width
      } else {
        bounds.left
      }
      top = anchor.bottom + gap
    }
    // When a vertical badge would pass the page bottom, it moves to the left of the anchor, level
    // with the top of the box.
    if (vertical && top + height > page.height) {
      left = anchor.left - gap - width
      top = bounds.top
    }
    // Final clamp keeps the badge on the page; a badge larger than the page is pinned at 0.
    left = left.coerceIn(0f, (page.width - width).coerceAtLeast(0f))
    top = top.coerceIn(0f, (page.height - height).coerceAtLeast(0f))
    val frame = RectF(left, top, left + width, top + height)
    paint.color = Color.parseColor(badge.getString("surface"))
    canvas.drawRoundRect(frame, radius, radius, paint)
    paint.color = Color.parseColor(badge.getString("color"))
    canvas.drawText(
      text,
      frame.left + horizontalPadding,
      frame.top + verticalPadding - paint.fontMetrics.ascent,
      paint
    )
  }

  // Splits text into grapheme clusters, swapping punctuation for vertical presentation forms
  private fun glyphs(text: String): List<String> {
    // Walks grapheme clusters so combined characters stay in one cell; next returns DONE after the
    // last cluster.
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    val result = mutableListOf<String>()
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
      var glyph = text.substring(start, end)
      // Only single-character clusters are looked up, and a match is replaced by the character at
      // the same position in the second string, so the two strings must stay aligned.
      val single = if (glyph.length == 1) "，、。：；！？（）【】《》「」『』…—" else ""
      val index = single.indexOf(glyph.getOrElse(0) { 0.toChar() })
      if (index >= 0) {
        glyph = "︐︑︒︓︔︕︖︵︶︻︼︽︾﹁﹂﹃﹄︙︱"[index].toString()
      } else if (glyph == "\n" || glyph == "\r") {
        glyph = " "
      }
      result += glyph
      start = end
      end = iterator.next()
    }
    return result
  }
}
