/*
 * Reads text lines from a page bitmap with PaddleOCR, maps their boxes back to page pixels, joins
 * lines whose enlarged boxes overlap into groups with a union-find, and returns each group's line
 * boxes, outer box, ink colour and text as JSON. refine takes groups in that JSON shape and, for
 * each, looks with OpenCV for an enclosing near-white region, adding its outline and a rectangle
 * grown inside it. Boxes travel between the two passes as [left, top, right, bottom] arrays
 * written by array and read by rectangle. The caller's guard runs between stages, so anything it
 * throws stops the work there.
 */
package expo.modules.toonswitchvision.bubbles

import android.graphics.Bitmap
import android.graphics.Rect
import com.paddle.ocr.PaddleOCR
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Scale factor for the detector input: 1.0 unless the image, after capping its
// longer side at 4000 px, still has more than 2 million pixels.
fun detectorInputScale(
    width: Int,
    height: Int
): Double {
    // A zero or negative size fails here with IllegalArgumentException.
    require(width > 0 && height > 0)
    val pixels = width.toDouble() * height
    // The 4000 px cap only decides whether to scale; the returned factor brings the pixel count to
    // 2 million. For 2000×1500 (3 million pixels) it is sqrt(2/3) ≈ 0.816, about 1633×1225; for
    // 1600×1200 (1.92 million) it is 1.0.
    val dimensionScale = minOf(1.0, 4_000.0 / maxOf(width, height))
    return if (pixels * dimensionScale * dimensionScale > 2_000_000.0) {
        sqrt(2_000_000.0 / pixels)
    } else {
        1.0
    }
}

/**
 * Holds no state; every method takes its bitmap and JSON as arguments.
 */
object BubbleVision {
    /**
     * Reads the text lines of a page and groups them into bubbles: lines whose boxes, grown by half
     * a line height, touch. Bubbles are numbered by top, then left.
     */
    suspend fun recognize(ocr: PaddleOCR, bitmap: Bitmap, guard: () -> Unit): JSONObject {
        // The factor is never above 1, so the bitmap is only ever shrunk or passed on untouched.
        val scale = detectorInputScale(bitmap.width, bitmap.height)
        val input = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                bitmap,
                maxOf(1, (bitmap.width * scale).roundToInt()),
                maxOf(1, (bitmap.height * scale).roundToInt()),
                true
            )
        } else bitmap
        // Runs before and after the OCR call and once per group; if it throws, the finally below
        // still recycles the scaled copy.
        guard()
        val found = try {
            ocr.recognize(input)
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap is still needed for mapping
            // boxes and sampling ink.
            if (input !== bitmap) input.recycle()
        }
        guard()
        // Dividing by scale returns to page pixels; floor on the low edges and ceil on the high
        // ones keep the detected quad covered. At scale 0.5, x from 10.3 to 50.2 becomes 20 to
        // 101. Clamping and dropping empty boxes or blank text keep later crops inside the bitmap.
        val lines = found.mapNotNull { line ->
            val rect = Rect(
                floor(line.box.minOf { it.x } / scale).toInt().coerceIn(0, bitmap.width),
                floor(line.box.minOf { it.y } / scale).toInt().coerceIn(0, bitmap.height),
                ceil(line.box.maxOf { it.x } / scale).toInt().coerceIn(0, bitmap.width),
                ceil(line.box.maxOf { it.y } / scale).toInt().coerceIn(0, bitmap.height)
            )
            if (rect.isEmpty || line.text.isBlank()) null else rect to line.text.trim()
        }
        val grown = lines.map { (rect, _) ->
            Rect(rect).apply { inset(-rect.height() / 2, -rect.height() / 2) }
        }
        // Union-find over touching grown boxes.
        val parent = IntArray(lines.size) { it }
        // Path compression: each lookup points the entries it visits straight at the root.
        fun root(index: Int): Int = if (parent[index] == index) index else root(parent[index]).also { parent[index] = it }
        for (first in lines.indices) for (second in first + 1 until lines.size) {
            // Every pair is tested, so cost is quadratic in the line count. Rect.intersects needs
            // a real overlap; grown boxes that only share an edge stay apart.
            if (Rect.intersects(grown[first], grown[second])) parent[root(first)] = root(second)
        }
        // A group's top and left are separate minimums over its lines and may come from different
        // lines.
        val groups = lines.indices.groupBy(::root).values.map { members ->
            members.map { lines[it] }.sortedWith(compareBy({ it.first.top }, { it.first.left }))
        }.sortedWith(compareBy({ group -> group.minOf { it.first.top } }, { group -> group.minOf { it.first.left } }))
        val bubbles = JSONArray()
        groups.forEachIndexed { order, group ->
            guard()
            // The union of the original line boxes, not the grown ones.
            val box = Rect(group[0].first).apply { group.forEach { union(it.first) } }
            bubbles.put(
                JSONObject()
                    .put("reading_order", order)
                    .put("lines", JSONArray(group.map { array(it.first) }))
                    .put("box", array(box))
                    .put("font_color", inkColor(bitmap, group.map { it.first }))
                    .put("text", group.joinToString(" ") { it.second })
            )
        }
        return JSONObject().put("width", bitmap.width).put("height", bitmap.height).put("bubbles", bubbles)
    }

    /**
     * Finds the speech balloon around each group: the connected near-white region that holds the
     * group's box, with its lines counted as white, and not cut by a window of about the box's size
     * around it. Adds its outline as "bubble_polygon" and the rectangle for the translation as
     * "layout_box"; a group without a balloon keeps its box as the layout box.
     */
    fun refine(bitmap: Bitmap, groups: JSONArray, guard: () -> Unit): JSONObject {
        val refined = JSONArray()
        for (index in 0 until groups.length()) {
            guard()
            // The string round trip makes a copy, so the caller's groups are left unchanged.
            val group = JSONObject(groups.getJSONObject(index).toString())
            val box = rectangle(group.getJSONArray("box"))
            // A group without "lines" gets an empty array, so the threshold alone shapes its
            // region.
            val balloon = balloon(bitmap, box, group.optJSONArray("lines") ?: JSONArray())
            if (balloon == null) {
                group.put("layout_box", array(box))
            } else {
                group.put("bubble_polygon", balloon.first).put("layout_box", array(balloon.second))
            }
            refined.put(group)
        }
        return JSONObject().put("groups", refined)
    }

    private fun balloon(bitmap: Bitmap, box: Rect, lines: JSONArray): Pair<JSONArray, Rect>? {
        // The box enlarged by its longer side on every side, then clipped: (200,300)-(300,340)
        // becomes (100,200)-(400,440) before clipping.
        val window = Rect(box).apply {
            inset(-maxOf(box.width(), box.height()), -maxOf(box.width(), box.height()))
            intersect(0, 0, bitmap.width, bitmap.height)
        }
        // When the window covers the whole page this call can hand back the page itself, hence the
        // identity check before recycling.
        val crop = Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height())
        val rgba = Mat()
        val gray = Mat()
        val white = Mat()
        val labels = Mat()
        val region = Mat()
        try {
            Utils.bitmapToMat(crop, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            // Gray values above 199 become 255, all others 0.
            Imgproc.threshold(gray, white, 199.0, 255.0, Imgproc.THRESH_BINARY)
            for (lineIndex in 0 until lines.length()) {
                val line = rectangle(lines.getJSONArray(lineIndex))
                // intersect clips the line to the window in place and skips lines outside it;
                // painting the clipped boxes white keeps glyphs from splitting the region.
                if (!line.intersect(window)) continue
                line.offset(-window.left, -window.top)
                Imgproc.rectangle(
                    white,
                    org.opencv.core.Rect(line.left, line.top, line.width(), line.height()),
                    Scalar(255.0),
                    -1
                )
            }
            // Four-connectivity gives pixels that touch only diagonally different labels; label 0
            // is the dark pixels.
            Imgproc.connectedComponents(white, labels, 4, CvType.CV_32S)
            val width = window.width()
            val height = window.height()
            val label = IntArray(width * height)
            labels.get(0, 0, label)
            // The region holding most of the box; a region that reaches the window's edge is page
            // background, not a balloon.
            val local = Rect(box).apply { offset(-window.left, -window.top) }
            val counts = HashMap<Int, Int>()
            // Each white pixel inside the box votes for its label.
            for (y in local.top until local.bottom) for (x in local.left until local.right) {
                val value = label[y * width + x]
                if (value != 0) counts[value] = (counts[value] ?: 0) + 1
            }
            // A box with no white pixels has no candidate and gets no balloon.
            val chosen = counts.maxByOrNull { it.value }?.key ?: return null
            // Because the window is clipped to the page, a region touching the page edge is
            // rejected as well.
            for (x in 0 until width) {
                if (label[x] == chosen || label[(height - 1) * width + x] == chosen) return null
            }
            for (y in 0 until height) {
                if (label[y * width] == chosen || label[y * width + width - 1] == chosen) return null
            }
            Core.compare(labels, Scalar(chosen.toDouble()), region, Core.CMP_EQ)
            val contours = ArrayList<MatOfPoint>()
            Imgproc.findContours(region, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            val contour = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return null
            val curve = MatOfPoint2f(*contour.toArray())
            var epsilon = 1.0
            var points = curve.toArray()
            // Each pass simplifies the original curve, with epsilon 1, 2, 4 and so on, until 256
            // points or fewer remain; a shorter outline is kept exact.
            while (points.size > 256) {
                val simplified = MatOfPoint2f()
                Imgproc.approxPolyDP(curve, simplified, epsilon, true)
                points = simplified.toArray()
                epsilon *= 2
            }
            if (points.size < 3) return null
            // Holes (the glyphs) are filled, so the layout box may grow over the whole interior.
            region.setTo(Scalar(0.0))
            Imgproc.drawContours(region, listOf(contour), 0, Scalar(255.0), -1)
            // One pixel in from the outline, so the box lies inside the polygon too.
            Imgproc.erode(region, region, Mat.ones(3, 3, CvType.CV_8UC1))
            // A 255 byte reads as -1 in Kotlin; layoutBox only tests for zero.
            val inside = ByteArray(width * height)
            region.get(0, 0, inside)
            val polygon = JSONArray(points.map { point ->
                JSONArray(listOf(
                    (point.x + window.left).coerceIn(0.0, bitmap.width.toDouble()),
                    (point.y + window.top).coerceIn(0.0, bitmap.height.toDouble())
                ))
            })
            // The box grows in crop coordinates from local and is then shifted back to the page.
            return polygon to layoutBox(inside, width, local).apply { offset(window.left, window.top) }
        } finally {
            if (crop !== bitmap) crop.recycle()
            listOf(rgba, gray, white, labels, region).forEach(Mat::release)
        }
    }

    // Grows the box one pixel a side at a time while the new row or column stays inside the balloon.
    private fun layoutBox(inside: ByteArray, width: Int, box: Rect): Rect {
        val height = inside.size / width
        // Ranges are half-open; anything outside the array counts as not filled, so the box never
        // leaves it.
        fun filled(left: Int, top: Int, right: Int, bottom: Int): Boolean {
            if (left < 0 || top < 0 || right > width || bottom > height) return false
            for (y in top until bottom) for (x in left until right) if (inside[y * width + x].toInt() == 0) return false
            return true
        }
        val result = Rect(box)
        // A text box not wholly inside the region is returned unchanged.
        if (!filled(result.left, result.top, result.right, result.bottom)) return result
        var growing = true
        // Each round tries all four sides, later sides using the ones already moved, and stops
        // after a round with no growth. It is greedy: if the left column is blocked but the right
        // is free, the box keeps extending right.
        while (growing) {
            growing = false
            if (filled(result.left - 1, result.top, result.left, result.bottom)) { result.left--; growing = true }
            if (filled(result.right, result.top, result.right + 1, result.bottom)) { result.right++; growing = true }
            if (filled(result.left, result.top - 1, result.right, result.top)) { result.top--; growing = true }
            if (filled(result.left, result.bottom, result.right, result.bottom + 1)) { result.bottom++; growing = true }
        }
        return result
    }

    // The mean colour of the lines' ink: the Otsu minority side of each line's pixels.
    private fun inkColor(bitmap: Bitmap, lines: List<Rect>): JSONArray {
        val sum = DoubleArray(3)
        var count = 0.0
        for (line in lines) {
            val crop = Bitmap.createBitmap(bitmap, line.left, line.top, line.width(), line.height())
            val rgba = Mat()
            val gray = Mat()
            val mask = Mat()
            try {
                Utils.bitmapToMat(crop, rgba)
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
                // Otsu picks the threshold; pixels above it become 255.
                Imgproc.threshold(gray, mask, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
                val light = Core.countNonZero(mask)
                // A light majority is inverted so the mask marks the minority; an exact half keeps
                // the light side.
                if (light * 2 > mask.total()) Core.bitwise_not(mask, mask)
                val pixels = Core.countNonZero(mask).toDouble()
                val mean = Core.mean(rgba, mask)
                // Weighting by ink pixels: 100 pixels with red 20 and 300 with red 60 give (2000 +
                // 18000) / 400 = 50. Channels 0 to 2 are red, green and blue.
                for (channel in 0..2) sum[channel] += mean.`val`[channel] * pixels
                count += pixels
            } finally {
                if (crop !== bitmap) crop.recycle()
                listOf(rgba, gray, mask).forEach(Mat::release)
            }
        }
        // With no ink pixels at all the colour is [0, 0, 0].
        return JSONArray(sum.map { if (count > 0) (it / count).roundToInt() else 0 })
    }

    /**
     * Right and bottom are exclusive, as in Rect; rectangle reads the same order back.
     */
    private fun array(rect: Rect) = JSONArray(listOf(rect.left, rect.top, rect.right, rect.bottom))

    private fun rectangle(array: JSONArray) =
        Rect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3))
}
