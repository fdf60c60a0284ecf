/*
 * Provides an Expo module that decodes local comic page images under size limits, erases text from
 * speech bubbles, and queues OCR, layout, compose and cleanup work on background executors. Each
 * JavaScript call reads the generation counter as a ticket and passes it, with the module, to a
 * task object, and the cancel calls and OnDestroy increment that counter. image() turns a file URI
 * into a bitmap of at most 12,000,000 pixels. cleanBitmap() either fills a bubble's polygon white
 * or tiles its box and runs two passes, where glyphMask() with outlineMask() and
 * shadowBackground() builds a removal mask whose pixels are repainted white or inpainted onto a
 * transparent overlay.
 */
package expo.modules.toonswitchvision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import com.paddle.ocr.PaddleOCR
import com.daldatia.images.LocalImageStore
import com.daldatia.images.WebViewArchive
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// Doubles the sample size until the downsampled image fits within the pixel budget.
fun imageSampleSize(width: Int, height: Int): Int {
  // A zero or negative dimension throws IllegalArgumentException instead of being sized.
  require(width > 0 && height > 0)
  var sampleSize = 1
  // Each side is divided with rounding up, and the product is a Long so it cannot overflow Int.
  // Example: 8000x6000 is 48,000,000 pixels; at 2 it becomes 4000x3000 = 12,000,000, which is not
  // above the limit, so 2 is returned.
  while (((width + sampleSize.toLong() - 1L) / sampleSize) * ((height + sampleSize.toLong() - 1L) / sampleSize) >
      12000000L
  ) {
    // Only powers of two come out, which BitmapFactory's inSampleSize applies exactly.
    sampleSize *= 2
  }
  return sampleSize
}

/**
 * Renders the final moment of an animated GIF into a new ARGB bitmap. Returns null when Movie
 * cannot read the file or reports no duration, and throws when the frame is empty or exceeds
 * 12,000,000 pixels.
 */
fun decodeGifTerminalFrame(file: File): Bitmap? {
  val movie = Movie.decodeFile(file.path) ?: return null
  if (movie.duration() <= 0) return null
  // The Long product keeps large dimensions from overflowing before the range check.
  require(movie.width() * movie.height().toLong() in 1L..12000000L)
  return Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888).apply {
    try {
      // Movie time is in milliseconds, so duration minus one selects the last point of the
      // animation.
      movie.setTime(movie.duration() - 1)
      movie.draw(Canvas(this), 0f, 0f)
      // Zero equals Bitmap.DENSITY_NONE, so the bitmap is not rescaled for screen density when
      // drawn.
      density = 0
    } catch (error: Throwable) {
      // The partly drawn bitmap is recycled before the error propagates, so no caller receives it.
      recycle()
      throw error
    }
  }
}


class DaldaTiaVisionModule : Module() {
    /**
     * Loaded from the app assets on first access, then cached by lazy.
     */
    internal val comicTypeface by lazy {
        Typeface.createFromAsset(context.assets, "fonts/LXGWMarkerGothic-Regular.ttf")
    }
    /**
     * Each read goes through appContext and throws IllegalArgumentException once the React context
     * is gone.
     */
    internal val context: Context get() = requireNotNull(appContext.reactContext)
    /**
     * Exposed to JavaScript through the cleanupVersion constant below.
     */
    internal val cleanupVersion = "telea-overlay-v13"

    /**
     * OCR state held on the module, so task objects that receive the module can reach it; no
     * method in this class reads or writes it.
     */
    internal var recognizer = ""
    internal var ocr: PaddleOCR? = null

    override fun definition() = ModuleDefinition {
        Name("DaldaTiaVision")

        Constant("available") { true }
        Constant("localCleanup") { true }
        Constant("cleanupVersion") { cleanupVersion }
        Constant("ocrVersion") { "paddle-ch-scan-mobile-det-neoncp-v6+rec-v6-ch" }
        Constant("rasterImages") { listOf("png", "jpg", "webp", "bmp", "gif") }
        Constant("layoutVersion") { "daldatia-comic-layout-v2" }
        Constant("ocrLanguages") { listOf("zh", "zh-tw", "en") }

        AsyncFunction("setCanvasCaptureAllowed") { origin: String, enabled: Boolean ->
            WebViewArchive.allowCapture(origin, enabled)
        }
        // Chapter files go under filesDir/phone-chapters, and the work is handed the shared
        // two-thread ioExecutor.
        AsyncFunction("originalImages") { origin: String, page: String, sources: List<String>, chapter: String, promise: Promise ->
            WebViewArchive.originals(
                origin,
                page,
                sources,
                File(context.filesDir, "phone-chapters"),
                chapter,
                ioExecutor,
            ).whenComplete { originals, error ->
                if (error != null) {
                    // A failure rejects with ERR_ORIGINAL_IMAGES and carries the underlying
                    // message and cause.
                    promise.reject("ERR_ORIGINAL_IMAGES", error.message, error)
                } else {
                    promise.resolve(originals.mapValues { Uri.fromFile(it.value).toString() })
                }
            }
        }
        AsyncFunction("registerImage") { origin: String, page: String, source: String, fileUri: String ->
            val uri = Uri.parse(fileUri)
            // Only file: URIs are accepted; any other scheme throws before anything is registered.
            require(uri.scheme == "file")
            LocalImageStore.register(
                origin,
                page,
                source,
                File(requireNotNull(uri.path)),
                File(context.filesDir, "phone-chapters"),
            )
        }
        // The ticket is read before queuing, so a cancel that arrives after this call raises
        // generation above the ticket this task holds.
        AsyncFunction("compose") { uri: String, regionsJson: String, chapter: String, displayWidth: Double, promise: Promise ->
            val ticket = generation.get()
            // Compose, layout, clean and originalImages share ioExecutor, so at most two of those
            // tasks run at once.
            ioExecutor.execute(RasterTask(
                chapter,
                this@DaldaTiaVisionModule,
                uri,
                regionsJson,
                displayWidth,
                ticket,
                promise,
            ))
        }
        AsyncFunction("layout") { uri: String, groupsJson: String, promise: Promise ->
            val ticket = generation.get()
            ioExecutor.execute(LayoutTask(ticket, this@DaldaTiaVisionModule, uri, groupsJson, promise))
        }
        AsyncFunction("recognize") { uri: String, language: String, promise: Promise ->
            val ticket = generation.get()
            // OCR goes to the single-thread inference executor, so recognitions run one at a time
            // in call order.
            inference.execute(OcrTask(
                ticket,
                this@DaldaTiaVisionModule,
                language,
                uri,
                promise,
            ))
        }
        AsyncFunction("clean") { uri: String, groupsJson: String, sourceVersion: String, promise: Promise ->
            val ticket = generation.get()
            ioExecutor.execute(DeviceCleanupTask(
                ticket,
                this@DaldaTiaVisionModule,
                sourceVersion,
                uri,
                groupsJson,
                promise,
            ))
        }
        // Raising generation makes every ticket handed out earlier differ from the current value.
        // The resolving task is queued on inference, so the promise settles only after the OCR
        // tasks already queued there have run.
        AsyncFunction("cancelPending") { promise: Promise ->
            generation.incrementAndGet()
            inference.execute(ResolveNullTask(promise))
        }
        // Same ordering as cancelPending, but the task queued behind pending OCR also receives the
        // module.
        AsyncFunction("cancelAndRelease") { promise: Promise ->
            generation.incrementAndGet()
            inference.execute(ReleaseResourcesTask(this@DaldaTiaVisionModule, promise))
        }
        // Cancels first so queued tasks hold stale tickets, then queues the release before
        // shutdown stops accepting work.
        OnDestroy {
            generation.incrementAndGet()
            inference.execute(ReleaseOcrTask(this@DaldaTiaVisionModule))
            // shutdown still runs already queued tasks, including ReleaseOcrTask, but accepts no new
            // ones.
            inference.shutdown()
            ioExecutor.shutdown()
        }
    }

    /**
     * A single worker, so OCR, cancellation and release tasks never overlap and run in submission
     * order.
     */
    private val inference = Executors.newSingleThreadExecutor()
    private val ioExecutor = Executors.newFixedThreadPool(2)
    /**
     * Ticket counter that each queued call reads; in this class it is only incremented, by
     * cancelPending, cancelAndRelease and OnDestroy.
     */
    internal val generation = AtomicLong()

    /**
     * Builds an overlay the size of source on which only cleaned areas are painted, and draws
     * nothing onto source. bubbles holds objects with box, lines, reading_order and optional
     * bubble_polygon and font_color; a bubble judged unsafe is appended to preserved and gets no
     * paint. active is called before each bubble and each tile; anything it throws, like any other
     * failure, recycles the overlay and propagates.
     */
    internal fun cleanBitmap(
        source: Bitmap,
        bubbles: JSONArray,
        preserved: JSONArray,
        active: () -> Unit,
    ): Bitmap {
        // A new ARGB_8888 bitmap starts fully transparent, so unpainted areas let the page show
        // through.
        val cleaned = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(cleaned)
            bubbles@ for (index in 0 until bubbles.length()) {
                active()
                val bubble = bubbles.getJSONObject(index)
                val fontColor = bubble.optJSONArray("font_color")
                // dark is true when the three font_color values average below 128 and false when
                // they average 128 or more. It is null when the array is missing, is not three
                // long, or holds a non-finite or out-of-range value. Example: [20, 30, 40]
                // averages 30, so dark is true.
                val dark = fontColor?.takeIf { it.length() == 3 }
                    ?.let { array -> (0..2).map { array.optDouble(it, Double.NaN) } }
                    ?.takeIf { it.all { value -> value.isFinite() && value in 0.0..255.0 } }
                    ?.average()
                    ?.let { it < 128.0 }
                // The polygon needs 3 to 256 points, each inside the image; any violation throws
                // and aborts the whole call.
                val outline = bubble.optJSONArray("bubble_polygon")?.let { polygon ->
                    require(polygon.length() in 3..256)
                    Path().apply {
                        for (pointIndex in 0 until polygon.length()) {
                            val point = polygon.getJSONArray(pointIndex)
                            val x = point.getDouble(0)
                            val y = point.getDouble(1)
                            require(
                                x.isFinite() &&
                                    y.isFinite() &&
                                    x in 0.0..source.width.toDouble() &&
                                    y in 0.0..source.height.toDouble(),
                            )
                            val xf = x.toFloat()
                            val yf = y.toFloat()
                            if (pointIndex == 0) moveTo(xf, yf) else lineTo(xf, yf)
                        }
                        close()
                    }
                }
                var polygonCoversAllLines = false
                if (outline != null) {
                    // The polygon becomes a Region clipped to the image so that line rectangles
                    // can be tested by region difference.
                    val inside = Region().apply {
                        setPath(outline, Region(0, 0, source.width, source.height))
                    }
                    val lines = bubble.getJSONArray("lines")
                    var coveredAll = true
                    for (lineIndex in 0 until lines.length()) {
                        val line = rectangle(lines.getJSONArray(lineIndex), source.width, source.height)
                        // Subtracting the polygon from a line rectangle leaves the pixels outside
                        // it; any leftover means the polygon misses part of that line. With no
                        // lines, coveredAll stays true.
                        val missing = Region(line).apply { op(inside, Region.Op.DIFFERENCE) }
                        if (!missing.isEmpty) {
                            coveredAll = false
                            break
                        }
                    }
                    polygonCoversAllLines = coveredAll
                }
                // A fully covering polygon is simply filled white, with no tiling or masking.
                // Example: a polygon around (10,10)-(200,300) and one line [20,20,180,60] leave no
                // difference, so this branch is taken.
                if (outline != null && polygonCoversAllLines) {
                    canvas.drawPath(
                        outline,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.WHITE
                        },
                    )
                    continue
                }

                // The box is grown by 32 pixels and clipped back to the image; rectangle() has
                // already checked that the box lies inside.
                val box = rectangle(bubble.getJSONArray("box"), source.width, source.height)
                box.inset(-32, -32)
                box.intersect(0, 0, source.width, source.height)
                // Tiles cap each OpenCV working set at 2048 pixels a side plus 32 pixels of
                // overlap. Example: a box from x=0 to 3000 gives tiles at left 0 and 2048, and the
                // second owns 2048..3000 but processes 2016..3000.
                val tileSide = 2048
                val overlap = 32
                // Pass 0 only inspects the lines; pass 1 builds the masks and paints the cleaned tiles.
                for (pass in 0..1) {
                    // Pass 0 runs over every tile before pass 1, so a bubble found unsafe in any
                    // tile is skipped before any of its tiles is painted.
                    for (top in box.top until box.bottom step tileSide) {
                        for (left in box.left until box.right step tileSide) {
                            active()
                            val ownedRight = min(left + tileSide, box.right)
                            val ownedBottom = min(top + tileSide, box.bottom)
                            val owned = Rect(left, top, ownedRight, ownedBottom)
                            // The processed tile adds overlap with its neighbours for context but
                            // never reaches past the grown box.
                            val tile = Rect(owned).apply {
                                inset(-overlap, -overlap)
                                intersect(box)
                            }
                            // When the tile covers the whole image, createBitmap may return source
                            // itself, which is why the finally block checks identity before
                            // recycling.
                            val sourceTile = Bitmap.createBitmap(
                                source,
                                tile.left,
                                tile.top,
                                tile.width(),
                                tile.height(),
                            )
                            val tileRgb = Mat()
                            val bgrTile = Mat()
                            // The masks are fresh and zeroed for each tile and each pass, so
                            // nothing pass 0 writes reaches pass 1.
                            val removalMask = Mat.zeros(tile.height(), tile.width(), CvType.CV_8UC1)
                            val inpainted = Mat()
                            val inpaintedRgba = Mat()
                            val foreground = Mat.zeros(removalMask.size(), CvType.CV_8UC1)
                            val tileContext = Mat()
                            // Starts with zero alpha, so tile pixels outside the removal mask are
                            // drawn transparent.
                            val cleanedRgba = Mat.zeros(tile.height(), tile.width(), CvType.CV_8UC4)
                            val tileOverlay = Mat()
                            val overlayAlpha = Mat()
                            try {
                                Utils.bitmapToMat(sourceTile, tileRgb)
                                // Dropping alpha gives the three-channel RGB image that glyphMask
                                // and its helpers read.
                                Imgproc.cvtColor(tileRgb, bgrTile, Imgproc.COLOR_RGBA2RGB)
                                val lines = bubble.getJSONArray("lines")
                                // A bubble with no lines and no fully covering polygon fails here
                                // and aborts the call.
                                require(lines.length() > 0)
                                for (lineIndex in 0 until lines.length()) {
                                    // Lines are validated in page coordinates, then cut to this
                                    // tile and shifted into tile coordinates; lines that miss the
                                    // tile are skipped.
                                    val localLine = rectangle(
                                        lines.getJSONArray(lineIndex),
                                        source.width,
                                        source.height,
                                    )
                                    if (!localLine.intersect(tile)) continue
                                    localLine.offset(-tile.left, -tile.top)
                                    // Pass 0 runs in inspect mode with no overlay; pass 1 writes
                                    // into removalMask and collects reconstructed background
                                    // colours in tileOverlay.
                                    val unsafe = glyphMask(
                                        bgrTile,
                                        removalMask,
                                        localLine,
                                        foreground,
                                        dark,
                                        pass == 0,
                                        if (pass == 1) tileOverlay else null,
                                    )
                                    // An unsafe line leaves the whole bubble untouched.
                                    if (unsafe && pass == 0) {
                                        // getInt throws when reading_order is missing, which
                                        // aborts the whole call.
                                        preserved.put(JSONObject()
                                            .put(
                                                "reading_order",
                                                bubble.getInt("reading_order"),
                                            )
                                            .put("reason", "unsafe_cleanup"))
                                        // Jumping to the next bubble still runs the finally block
                                        // below, releasing this tile's Mats.
                                        continue@bubbles
                                    }
                                }
                                // Only pass 1 paints, and only tiles with at least one pixel
                                // marked for removal.
                                if (pass == 1 && Core.countNonZero(removalMask) > 0) {
                                    if (outline != null) {
                                        // Inside a polygon bubble, masked pixels are set to opaque
                                        // white instead of being inpainted.
                                        cleanedRgba.setTo(
                                            Scalar(255.0, 255.0, 255.0, 255.0),
                                            removalMask,
                                        )
                                    } else {
                                        // cleanupContext widens the inpaint region around
                                        // protected edges and then removes those edges from
                                        // removalMask, so the masked copy below skips them.
                                        cleanupContext(removalMask, foreground, tileContext)
                                        // Telea inpainting with a 3-pixel radius fills the context
                                        // region from the surrounding pixels of the RGB tile.
                                        Photo.inpaint(bgrTile, tileContext, inpainted, 3.0, Photo.INPAINT_TELEA)
                                        Imgproc.cvtColor(inpainted, inpaintedRgba, Imgproc.COLOR_RGB2RGBA)
                                        // Only masked pixels receive inpainted colour; every other
                                        // pixel stays transparent.
                                        inpaintedRgba.copyTo(cleanedRgba, removalMask)
                                        if (!tileOverlay.empty()) {
                                            // Channel 3 is 255 where shadowBackground wrote a
                                            // colour; ANDing with removalMask limits it to removed
                                            // pixels, and those pixels take the overlay colour
                                            // instead of the inpainted one.
                                            Core.extractChannel(tileOverlay, overlayAlpha, 3)
                                            Core.bitwise_and(
                                                overlayAlpha,
                                                removalMask,
                                                overlayAlpha,
                                            )
                                            tileOverlay.copyTo(cleanedRgba, overlayAlpha)
                                        }
                                    }
                                    val cleanedTile = Bitmap.createBitmap(
                                        tile.width(),
                                        tile.height(),
                                        Bitmap.Config.ARGB_8888,
                                    )
                                    try {
                                        Utils.matToBitmap(cleanedRgba, cleanedTile)
                                        // Clipping to the owned rectangle drops the overlap, so
                                        // neighbouring tiles do not paint over each other.
                                        val canvasState = canvas.save()
                                        try {
                                            canvas.clipRect(owned)
                                            canvas.drawBitmap(
                                                cleanedTile,
                                                tile.left.toFloat(),
                                                tile.top.toFloat(),
                                                null,
                                            )
                                        } finally {
                                            canvas.restoreToCount(canvasState)
                                        }
                                    } finally {
                                        cleanedTile.recycle()
                                    }
                                }
                            } finally {
                                tileRgb.release()
                                bgrTile.release()
                                removalMask.release()
                                inpainted.release()
                                inpaintedRgba.release()
                                cleanedRgba.release()
                                foreground.release()
                                tileContext.release()
                                tileOverlay.release()
                                overlayAlpha.release()
                                // Recycling source here would destroy the caller's bitmap whenever
                                // createBitmap returned it unchanged.
                                if (sourceTile !== source) sourceTile.recycle()
                            }
                        }
                    }
                }
                // A polygon bubble gets here only when some line leaves the polygon: the tiles
                // clean text outside it, and the polygon is then filled white on top.
                if (outline != null) {
                    canvas.drawPath(
                        outline,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.WHITE
                        },
                    )
                }
            }
            return cleaned
        } catch (error: Throwable) {
            // Any failure, including one from active or a require, recycles the overlay so only a
            // finished result is returned.
            cleaned.recycle()
            throw error
        }
    }

    /**
     * Decodes a file URI inside the app's cache or files directory into a bitmap of at most
     * 12,000,000 pixels. Returns a GIF's final frame, a downscaled ImageDecoder result, or a
     * BitmapFactory decode transformed by its EXIF orientation. mutable feeds both decoders'
     * mutability options.
     */
    internal fun image(source: String, mutable: Boolean = false): Bitmap {
        val uri = Uri.parse(source)
        require(uri.scheme == "file")
        // canonicalFile resolves '..' segments and symbolic links, so the root check below applies
        // to the real location.
        val file = File(requireNotNull(uri.path)).canonicalFile
        val path = file.path
        val cacheRoot = context.cacheDir.canonicalPath
        val fileRoot = context.filesDir.canonicalPath
        // Appending the separator stops a sibling directory whose name merely starts with the root
        // name from matching.
        require(
            path.startsWith(cacheRoot + File.separator) ||
                path.startsWith(fileRoot + File.separator),
        )
        // Empty files and files larger than 40 MiB (41,943,040 bytes) are refused before decoding.
        require(file.length() in 1L..(40L * 1024 * 1024))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the dimensions and MIME type without allocating pixels.
        BitmapFactory.decodeFile(file.path, bounds)
        val pixels = bounds.outWidth.toLong() * bounds.outHeight
        // A GIF within the pixel budget uses its final frame; when Movie returns null, decoding
        // falls through to the still-image path.
        if (bounds.outMimeType == "image/gif" && pixels in 1L..12_000_000L) {
            decodeGifTerminalFrame(file)?.let { return it }
        }
        val maximumPixels = 12_000_000
        // imageSampleSize also throws when the bounds decode produced no positive size.
        val sample = imageSampleSize(bounds.outWidth, bounds.outHeight)
        // On API 28 and above, oversized images go through ImageDecoder, which scales to an exact
        // target size instead of a power of two, and this branch returns before the EXIF handling
        // below.
        if (sample > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                val scale = min(
                    1.0,
                    sqrt(
                        maximumPixels.toDouble() /
                            (info.size.width.toDouble() * info.size.height.toDouble()),
                    ),
                )
                decoder.setTargetSize(
                    max(1, floor(info.size.width * scale).toInt()),
                    max(1, floor(info.size.height * scale).toInt()),
                )
                // Software allocation avoids a hardware bitmap, whose pixels cannot be read
                // directly by code such as OpenCV's bitmap conversion.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = mutable
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
            // Checks the bitmap actually produced; an oversized one is recycled and the call fails
            // with IllegalStateException.
            if (source.width.toLong() * source.height.toLong() > maximumPixels) {
                source.recycle()
                error("Image is too large")
            }
            source.density = Bitmap.DENSITY_NONE
            return source
        }
        // inSampleSize shrinks each side by that factor during the decode, and a null result from
        // an unreadable file throws.
        val source = requireNotNull(BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inMutable = mutable
            inSampleSize = sample
        }))
        // Unreadable EXIF data counts as normal orientation instead of failing the decode.
        val orientation = try {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        if (orientation == ExifInterface.ORIENTATION_NORMAL) return source
        // Each EXIF orientation maps to a rotation, a mirror or both; values not listed leave the
        // matrix as identity.
        val transform = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            }
        }
        // filter=true smooths the pixels when the transform resamples them.
        val transformed = Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            transform,
            true,
        )
        // For an identity transform createBitmap can return source itself, so the original is
        // recycled only when a new bitmap was made.
        if (transformed !== source) source.recycle()
        return transformed
    }

    /**
     * Parses [left, top, right, bottom] and throws unless the rectangle is non-empty and inside
     * width x height. Example: [10, 20, 110, 60] gives a 100x40 rectangle.
     */
    private fun rectangle(array: JSONArray, width: Int, height: Int): Rect {
        require(array.length() == 4)
        val rect = Rect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3))
        require(
            !rect.isEmpty &&
                rect.left >= 0 &&
                rect.top >= 0 &&
                rect.right <= width &&
                rect.bottom <= height,
        )
        return rect
    }

    /**
     * Adds the removable pixels of one line to result, in tile coordinates. Marks full-height and
     * full-width strokes in foreground, and may write reconstructed shadow colours into
     * overlay. Returns true when the line is unsafe to clean. With inspect set, it can return
     * before result is touched.
     */
    private fun glyphMask(
        rgb: Mat,
        result: Mat,
        line: Rect,
        foreground: Mat,
        dark: Boolean? = null,
        inspect: Boolean = false,
        overlay: Mat? = null,
    ): Boolean {
        // A 4-pixel margin around the line, clipped to the tile, gives the threshold and the
        // component analysis some background.
        val paddedLine = Rect(line).apply {
            inset(-4, -4)
            intersect(0, 0, rgb.cols(), rgb.rows())
        }
        // patch, maskPatch and foregroundPatch are submat views that share memory with rgb, result
        // and foreground, so writes through them change the tile Mats.
        val patch = rgb.submat(
            org.opencv.core.Rect(
                paddedLine.left,
                paddedLine.top,
                paddedLine.width(),
                paddedLine.height(),
            ),
        )
        val maskPatch = result.submat(
            org.opencv.core.Rect(
                paddedLine.left,
                paddedLine.top,
                paddedLine.width(),
                paddedLine.height(),
            ),
        )
        val gray = Mat()
        val mask = Mat()
        val components = Mat()
        val kept = Mat()
        val grown = Mat()
        val kernel = Mat.ones(3, 3, CvType.CV_8UC1)
        val foregroundPatch = foreground.submat(
            org.opencv.core.Rect(
                paddedLine.left,
                paddedLine.top,
                paddedLine.width(),
                paddedLine.height(),
            ),
        )
        try {
            Imgproc.cvtColor(patch, gray, Imgproc.COLOR_RGB2GRAY)
            // Otsu chooses level from the padded patch; with the inverted flag, mask marks pixels
            // at or below level.
            val level = Imgproc.threshold(
                gray,
                mask,
                0.0,
                255.0,
                Imgproc.THRESH_BINARY_INV or Imgproc.THRESH_OTSU,
            )
            val cols = gray.cols()
            val rows = gray.rows()
            val total = cols * rows
            // A single bulk read works because gray is a fresh continuous Mat, so index y*cols+x
            // addresses pixel (x, y).
            val tones = ByteArray(total)
            gray.get(0, 0, tones)
            // Median tone along the patch border, taken as the local background.
            val boundary = ArrayList<Int>((cols + rows) * 2)
            for (x in 0 until cols) {
                boundary.add(tones[x].toInt() and 255)
                boundary.add(tones[(rows - 1) * cols + x].toInt() and 255)
            }
            for (y in 0 until rows) {
                boundary.add(tones[y * cols].toInt() and 255)
                boundary.add(tones[y * cols + cols - 1].toInt() and 255)
            }
            boundary.sort()
            // Corner pixels are added twice. Example: sorted tones [10, 200, 220, 230] give (200 +
            // 220) / 2 = 210.
            val boundaryMedian = (boundary[(boundary.size - 1) / 2] + boundary[boundary.size / 2]) / 2.0
            val area = line.width() * line.height()
            var maskCount = 0
            var darkCount = 0
            var lightCount = 0
            // These tone counts cover only the unpadded line and only run when the font colour is
            // known; otherwise all three stay 0.
            if (dark != null) {
                for (y in line.top until line.bottom) {
                    for (x in line.left until line.right) {
                        val value = tones[(y - paddedLine.top) * cols + x - paddedLine.left].toInt() and 255
                        if (value > level) maskCount++
                        if (value <= 40) darkCount++
                        if (value >= 235) lightCount++
                    }
                }
            }
            // maskCount counts pixels brighter than level, so unmasked is the number at or below
            // it.
            val unmasked = area - maskCount
            // Ink that is mostly one saturated color is kept as foreground without inverting.
            val coloredInk = if (
                dark == true &&
                darkCount == 0 &&
                lightCount >= 8 &&
                unmasked >= area * 0.7
            ) {
                // Reached only for dark declared ink with no pixel at 40 or below, at least 8 at
                // 235 or above, and at least 70% of the line at or below level.
                val pixels = ByteArray(total * 3)
                patch.get(0, 0, pixels)
                // 4096 bins of 16 levels per channel count only pixels at or below level whose
                // channel spread is at least 50. Example: (200, 40, 30) lands in bin (12*16 +
                // 2)*16 + 1 = 3105.
                val counts = IntArray(16 * 16 * 16)
                var largest = 0
                for (y in line.top until line.bottom) {
                    for (x in line.left until line.right) {
                        val index = (y - paddedLine.top) * cols + x - paddedLine.left
                        if ((tones[index].toInt() and 255) > level) continue
                        val offset = index * 3
                        val red = pixels[offset].toInt() and 255
                        val green = pixels[offset + 1].toInt() and 255
                        val blue = pixels[offset + 2].toInt() and 255
                        if (max(red, max(green, blue)) - min(red, min(green, blue)) >= 50) {
                            val bin = ((red shr 4) * 16 + (green shr 4)) * 16 + (blue shr 4)
                            counts[bin]++
                            largest = max(largest, counts[bin])
                        }
                    }
                }
                // True when one bin holds at least 90% of the pixels at or below level. Example:
                // 1,000 such pixels need 900 in a single bin.
                largest >= 0.9 * unmasked
            } else false
            // BINARY_INV keeps mask on the darker side, and BINARY flips it to the lighter side
            // below. The darker side is chosen for dark declared ink, for a border median above
            // level, or for light declared ink when at least 70% of the line is brighter than
            // level.
            val polarity = when {
                coloredInk -> Imgproc.THRESH_BINARY
                dark == true || boundaryMedian > level || (dark == false && maskCount >= area * 0.7) ->
                    Imgproc.THRESH_BINARY_INV
                else -> Imgproc.THRESH_BINARY
            }
            if (polarity == Imgproc.THRESH_BINARY) Core.bitwise_not(mask, mask)

            // Stroke protection looks 12 pixels out, wider than the 4-pixel analysis patch.
            val paddedRect = Rect(line).apply {
                inset(-12, -12)
                intersect(0, 0, rgb.cols(), rgb.rows())
            }
            val paddedPatch = rgb.submat(
                org.opencv.core.Rect(
                    paddedRect.left,
                    paddedRect.top,
                    paddedRect.width(),
                    paddedRect.height(),
                ),
            )
            val paddedForeground = foreground.submat(
                org.opencv.core.Rect(
                    paddedRect.left,
                    paddedRect.top,
                    paddedRect.width(),
                    paddedRect.height(),
                ),
            )
            val paddedGray = Mat()
            val binary = Mat()
            val strokes = Mat()
            val horizontalStrokes = Mat()
            // Elements as tall and as wide as the padded patch; with the zero border value, the
            // opening keeps only columns or rows that are set along their full length.
            val verticalNeighborhood = Mat.ones(paddedRect.height(), 1, CvType.CV_8UC1)
            val horizontalNeighborhood = Mat.ones(1, paddedRect.width(), CvType.CV_8UC1)
            try {
                Imgproc.cvtColor(paddedPatch, paddedGray, Imgproc.COLOR_RGB2GRAY)
                Imgproc.threshold(paddedGray, binary, level, 255.0, polarity)
                // Strokes spanning the whole patch height or width are protected edges, not glyphs.
                Imgproc.morphologyEx(binary, strokes, Imgproc.MORPH_OPEN, verticalNeighborhood, Point(-1.0, -1.0), 1, Core.BORDER_CONSTANT, Scalar(0.0))
                Imgproc.morphologyEx(binary, horizontalStrokes, Imgproc.MORPH_OPEN, horizontalNeighborhood, Point(-1.0, -1.0), 1, Core.BORDER_CONSTANT, Scalar(0.0))
                Core.bitwise_or(strokes, horizontalStrokes, strokes)
                // paddedForeground views the same Mat as foregroundPatch. The clearing of mask below
                // therefore already sees these strokes.
                Core.bitwise_or(paddedForeground, strokes, paddedForeground)
            } finally {
                paddedPatch.release()
                paddedForeground.release()
                paddedGray.release()
                binary.release()
                strokes.release()
                horizontalStrokes.release()
                verticalNeighborhood.release()
                horizontalNeighborhood.release()
            }
            // Protected stroke pixels, including those added for earlier lines of this tile, are
            // cleared before labeling.
            mask.setTo(Scalar(0.0), foregroundPatch)
            // 8-connected labeling, in which label 0 is the unmarked background of mask.
            val count = Imgproc.connectedComponents(mask, components, 8, CvType.CV_32S)
            val labels = IntArray(total)
            components.get(0, 0, labels)
            // Components touching a cut border of the patch continue outside it and are not glyphs.
            val valid = BooleanArray(count) { true }
            valid[0] = false
            for (x in 0 until cols) {
                // A side counts as cut only where the padded line stops short of the tile edge.
                if (paddedLine.top > 0) valid[labels[x]] = false
                if (paddedLine.bottom < rgb.rows()) valid[labels[(rows - 1) * cols + x]] = false
            }
            for (y in 0 until rows) {
                if (paddedLine.left > 0) valid[labels[y * cols]] = false
                if (paddedLine.right < rgb.cols()) valid[labels[y * cols + cols - 1]] = false
            }
            var labelled = 0
            var cutCount = 0
            for (y in line.top until line.bottom) {
                for (x in line.left until line.right) {
                    val label = labels[(y - paddedLine.top) * cols + x - paddedLine.left]
                    if (label != 0) {
                        labelled++
                        if (!valid[label]) cutCount++
                    }
                }
            }
            // cutLinked needs at least 8 labelled pixels in the line, with half or more in cut
            // components. Example: 40 labelled with 20 cut gives 20*2 >= 40, so it is true.
            val cutLinked = labelled >= 8 && cutCount * 2 >= labelled
            val largeLine = line.width() >= 128 && line.height() >= 128
            // In inspect mode, small lines and cut-linked lines return here without writing
            // result; only large, uncut lines continue to the colour check below.
            if (inspect && (cutLinked || !largeLine)) return cutLinked
            val allowed = ByteArray(total)
            for (index in labels.indices) {
                allowed[index] = if (valid[labels[index]]) 255.toByte() else 0
            }
            kept.create(rows, cols, CvType.CV_8UC1)
            kept.put(0, 0, allowed)
            // Valid components are grown by two 3x3 dilations, about two pixels; the loop then
            // removes again every pixel that belongs to a cut component.
            Imgproc.dilate(kept, grown, kernel, Point(-1.0, -1.0), 2)
            grown.get(0, 0, allowed)
            for (index in allowed.indices) {
                if (labels[index] != 0 && !valid[labels[index]]) allowed[index] = 0
            }
            grown.put(0, 0, allowed)
            // Protected strokes never enter the removal mask, and the OR keeps the marks from
            // earlier lines.
            grown.setTo(Scalar(0.0), foregroundPatch)
            Core.bitwise_or(maskPatch, grown, maskPatch)
            // Dark text on a lighter background also removes the light outline around it;
            // otherwise, when the font colour is known, a coloured shadow background is checked.
            val darkerSide = polarity == Imgproc.THRESH_BINARY_INV
            if (darkerSide) {
                outlineMask(rgb, result, line, level)
            } else if (dark != null) {
                shadowBackground(rgb, result, line, level, overlay)
            }
            if (inspect && largeLine) {
                // current sees result after this line and the earlier lines of the tile have been
                // merged.
                val current = result.submat(org.opencv.core.Rect(
                    line.left,
                    line.top,
                    line.width(),
                    line.height(),
                ))
                try {
                    // A large line mostly masked over saturated colors is treated as unsafe.
                    if (Core.countNonZero(current) > area * 0.5) {
                        // Uses the same channel spread of 50 as the coloredInk test. Example: a
                        // 200x150 line of 30,000 pixels is unsafe when more than 15,000 are masked
                        // and at least 6,000 are saturated.
                        val pixels = ByteArray(total * 3)
                        patch.get(0, 0, pixels)
                        var colored = 0
                        for (y in line.top until line.bottom) {
                            for (x in line.left until line.right) {
                                val offset = ((y - paddedLine.top) * cols + x - paddedLine.left) * 3
                                val red = pixels[offset].toInt() and 255
                                val green = pixels[offset + 1].toInt() and 255
                                val blue = pixels[offset + 2].toInt() and 255
                                if (max(red, max(green, blue)) - min(red, min(green, blue)) >= 50) colored++
                            }
                        }
                        if (colored >= area * 0.2) return true
                    }
                } finally {
                    current.release()
                }
            }
            return cutLinked
        } finally {
            patch.release()
            maskPatch.release()
            gray.release()
            mask.release()
            components.release()
            kept.release()
            grown.release()
            kernel.release()
            foregroundPatch.release()
        }
    }

    /**
     * Writes the inpaint region into context and trims mask in place; in cleanBitmap, mask is
     * removalMask.
     */
    private fun cleanupContext(mask: Mat, foreground: Mat, context: Mat) {
        val contextSeparator = Mat.ones(3, 3, CvType.CV_8UC1)
        try {
            // Inpaint region: the text mask plus a band around the protected edges.
            Imgproc.dilate(foreground, context, contextSeparator, Point(-1.0, -1.0), 2)
            // The OR runs before the clearing below, so masked pixels over protected edges are
            // still inpainted, even though they are not copied out.
            Core.bitwise_or(context, mask, context)
            // Protected edges are never overwritten by the inpainted result.
            mask.setTo(Scalar(0.0), foreground)
        } finally {
            contextSeparator.release()
        }
    }

    /**
     * Adds to result the near-white regions that overlap the current mask and stay off the patch
     * border, plus up to 4 pixels around them, keeping only pixels lighter than level or already
     * masked. Works in a 12-pixel padded patch of the tile.
     */
    private fun outlineMask(rgb: Mat, result: Mat, line: Rect, level: Double) {
        val patchRect = Rect(line).apply {
            inset(-12, -12)
            intersect(0, 0, rgb.cols(), rgb.rows())
        }
        val patch = rgb.submat(org.opencv.core.Rect(
            patchRect.left,
            patchRect.top,
            patchRect.width(),
            patchRect.height(),
        ))
        val maskPatch = result.submat(org.opencv.core.Rect(
            patchRect.left,
            patchRect.top,
            patchRect.width(),
            patchRect.height(),
        ))
        val gray = Mat()
        val paper = Mat()
        val labels = Mat()
        val outline = Mat()
        val kernel = Mat.ones(3, 3, CvType.CV_8UC1)
        try {
            Imgproc.cvtColor(patch, gray, Imgproc.COLOR_RGB2GRAY)
            // paper marks tones from 235 to 255.
            Core.inRange(gray, Scalar(235.0), Scalar(255.0), paper)
            val count = Imgproc.connectedComponents(paper, labels, 8, CvType.CV_32S)
            val width = patchRect.width()
            val height = patchRect.height()
            val total = width * height
            val label = IntArray(total)
            val glyph = ByteArray(total)
            val tone = ByteArray(total)
            labels.get(0, 0, label)
            maskPatch.get(0, 0, glyph)
            gray.get(0, 0, tone)
            val area = IntArray(count)
            val touch = BooleanArray(count)
            // touch marks paper components that share a pixel with the mask already in result.
            label.forEachIndexed { index, value ->
                area[value]++
                if (glyph[index].toInt() != 0) touch[value] = true
            }
            // Background label 0 and every component that reaches the patch border are excluded.
            touch[0] = false
            for (x in 0 until width) {
                touch[label[x]] = false
                touch[label[(height - 1) * width + x]] = false
            }
            for (y in 0 until height) {
                touch[label[y * width]] = false
                touch[label[y * width + width - 1]] = false
            }
            val generated = ByteArray(total)
            label.forEachIndexed { index, value ->
                generated[index] = if (touch[value] && area[value] >= 8) 255.toByte() else 0
            }
            paper.put(0, 0, generated)
            // Four 3x3 dilations spread each kept region by about 4 pixels.
            Imgproc.dilate(paper, outline, kernel, Point(-1.0, -1.0), 4)
            outline.get(0, 0, generated)
            // Dilated pixels at or below level that are not already masked are dropped, so dark
            // pixels enter the mask only through glyphMask.
            generated.indices.forEach { index ->
                if (tone[index].toInt() and 255 > level || glyph[index].toInt() != 0) return@forEach
                generated[index] = 0
            }
            outline.put(0, 0, generated)
            Core.bitwise_or(maskPatch, outline, maskPatch)
        } finally {
            patch.release()
            maskPatch.release()
            gray.release()
            paper.release()
            labels.release()
            outline.release()
            kernel.release()
        }
    }

    /**
     * Handles text lying on a saturated background whose colour stays level across each row. It
     * adds to result the pixels darker than their row's background that overlap the mask, plus a
     * 4-pixel ring, and, when overlay is given, writes an interpolated row background colour for
     * every masked pixel of the 12-pixel padded patch.
     */
    private fun shadowBackground(
        rgb: Mat,
        result: Mat,
        line: Rect,
        level: Double,
        overlay: Mat?,
    ) {
        val patchRect = Rect(line).apply {
            inset(-12, -12)
            intersect(0, 0, rgb.cols(), rgb.rows())
        }
        val width = patchRect.width()
        val height = patchRect.height()
        // Below 6 columns the three-pixel medians at the two ends would overlap, and the
        // interpolation below divides by width - 1.
        if (width < 6) return
        val patch = rgb.submat(org.opencv.core.Rect(
            patchRect.left,
            patchRect.top,
            width,
            height,
        ))
        val maskPatch = result.submat(org.opencv.core.Rect(
            patchRect.left,
            patchRect.top,
            width,
            height,
        ))
        val gray = Mat()
        val rowBackground = Mat(height, 1, CvType.CV_8UC3)
        val rowBackgroundGray = Mat()
        val generated = Mat(height, width, CvType.CV_8UC1)
        val labels = Mat()
        val shadow = Mat()
        val kernel = Mat.ones(3, 3, CvType.CV_8UC1)
        val total = width * height
        try {
            val pixels = ByteArray(total * 3)
            patch.get(0, 0, pixels)
            val rowLeft = IntArray(height * 3)
            val rowRight = IntArray(height * 3)
            val rowColor = ByteArray(height * 3)
            // A row is stable when both of its ends show the same saturated background color.
            val stable = BooleanArray(height) { y ->
                for (channel in 0..2) {
                    // The left end uses columns 0 to 2 and the right end columns width-3 to
                    // width-1, channel by channel.
                    rowLeft[y * 3 + channel] = median(pixels, y * width, channel, 0)
                    rowRight[y * 3 + channel] = median(pixels, y * width, channel, width - 3)
                    // Rounded average of the two ends. Example: 200 and 101 give (200 + 101 + 1) /
                    // 2 = 151.
                    rowColor[y * 3 + channel] = ((rowLeft[y * 3 + channel] + rowRight[y * 3 + channel] + 1) / 2).toByte()
                }
                val offset = y * 3
                // Example: left (220, 60, 40) and right (214, 66, 48) differ by less than 16 in
                // each channel, and each spans at least 50, so the row is stable.
                listOf(0, 1, 2).all {
                    abs(rowLeft[offset + it] - rowRight[offset + it]) < 16
                } &&
                    max(rowLeft[offset], max(rowLeft[offset + 1], rowLeft[offset + 2])) -
                    min(rowLeft[offset], min(rowLeft[offset + 1], rowLeft[offset + 2])) >= 50 &&
                    max(rowRight[offset], max(rowRight[offset + 1], rowRight[offset + 2])) -
                    min(rowRight[offset], min(rowRight[offset + 1], rowRight[offset + 2])) >= 50
            }
            // Only rows inside the line count. Example: a 40-row line needs at least 36 stable
            // rows, or nothing is changed.
            val stableRows = stable.indices.count { index ->
                index < line.bottom - patchRect.top && index >= line.top - patchRect.top && stable[index]
            }
            if (stableRows < line.height() * 0.9) return
            Imgproc.cvtColor(patch, gray, Imgproc.COLOR_RGB2GRAY)
            rowBackground.put(0, 0, rowColor)
            // Converting the one-column image of row colours gives one background tone per row.
            Imgproc.cvtColor(rowBackground, rowBackgroundGray, Imgproc.COLOR_RGB2GRAY)

            val lightness = ByteArray(total)
            val rowLightness = ByteArray(height)
            val masked = ByteArray(total)
            gray.get(0, 0, lightness)
            rowBackgroundGray.get(0, 0, rowLightness)
            maskPatch.get(0, 0, masked)

            val generatedPixels = ByteArray(total)
            for (index in generatedPixels.indices) {
                val row = index / width
                generatedPixels[index] = if (stable[row]) {
                    // Darkness below the row's background tone, clamped at 0, with unstable rows
                    // contributing nothing. Example: a background of 150 and a pixel of 90 give
                    // 60.
                    max(0, (rowLightness[row].toInt() and 255) - (lightness[index].toInt() and 255)).toByte()
                } else 0
            }
            generated.put(0, 0, generatedPixels)
            // Otsu splits the darkness values into shadow and non-shadow; the loop then drops
            // pixels brighter than level.
            Imgproc.threshold(generated, generated, 0.0, 255.0, Imgproc.THRESH_OTSU)
            generated.get(0, 0, generatedPixels)
            generatedPixels.indices.forEach { index ->
                if (lightness[index].toInt() and 255 > level) generatedPixels[index] = 0
            }
            generated.put(0, 0, generatedPixels)
            val shadowLabelCount = Imgproc.connectedComponents(generated, labels, 8, CvType.CV_32S)
            val shadowLabels = IntArray(total)
            labels.get(0, 0, shadowLabels)
            val shadowValid = BooleanArray(shadowLabelCount)
            val shadowArea = IntArray(shadowLabelCount)
            // A shadow component qualifies only when it overlaps the current mask, stays off the
            // patch border and has at least 8 pixels.
            for (index in shadowLabels.indices) {
                shadowArea[shadowLabels[index]]++
                if (masked[index].toInt() != 0) shadowValid[shadowLabels[index]] = true
            }
            shadowValid[0] = false
            for (x in 0 until width) {
                shadowValid[shadowLabels[x]] = false
                shadowValid[shadowLabels[(height - 1) * width + x]] = false
            }
            for (y in 0 until height) {
                shadowValid[shadowLabels[y * width]] = false
                shadowValid[shadowLabels[y * width + width - 1]] = false
            }
            for (index in generatedPixels.indices) {
                val label = shadowLabels[index]
                generatedPixels[index] = if (!shadowValid[label] || shadowArea[label] < 8) {
                    0
                } else (-1).toByte()
            }
            // Returns without touching result when no component qualifies.
            if (generatedPixels.none { it.toInt() != 0 }) return
            generated.put(0, 0, generatedPixels)
            // Four dilations grow the shadow by about 4 pixels; the loop keeps grown pixels on
            // stable rows that are at or below level or already masked.
            Imgproc.dilate(generated, shadow, kernel, Point(-1.0, -1.0), 4)
            shadow.get(0, 0, generatedPixels)
            for (index in generatedPixels.indices) {
                val row = index / width
                generatedPixels[index] = when {
                    !stable[row] -> 0
                    (lightness[index].toInt() and 255) <= level || masked[index].toInt() != 0 -> generatedPixels[index]
                    else -> 0
                }
            }
            shadow.put(0, 0, generatedPixels)
            Core.bitwise_or(maskPatch, shadow, maskPatch)
            if (overlay != null) {
                if (overlay.empty()) {
                    // Created on first use at tile size and fully transparent, so later lines of
                    // the same tile add to it.
                    overlay.create(rgb.rows(), rgb.cols(), CvType.CV_8UC4)
                    overlay.setTo(Scalar(0.0, 0.0, 0.0, 0.0))
                }
                val overlayCrop = overlay.submat(org.opencv.core.Rect(
                    patchRect.left,
                    patchRect.top,
                    width,
                    height,
                ))
                try {
                    val pixels = ByteArray(total * 4)
                    overlayCrop.get(0, 0, pixels)
                    // masked is read again after the OR above, so it includes this call's
                    // additions.
                    maskPatch.get(0, 0, masked)
                    // Masked pixels get the row's background, interpolated between its two ends.
                    for (y in 0 until height) {
                        if (!stable[y]) continue
                        for (x in 0 until width) {
                            val mapped = y * width + x
                            if (masked[mapped].toInt() == 0) continue
                            val destination = mapped * 4
                            for (channel in 0..2) {
                                // Linear blend from the left median to the right median, rounded.
                                // Example: width 101, left 200, right 100 and x 50 give (200*50 +
                                // 100*50 + 50) / 100 = 150.
                                pixels[destination + channel] = ((rowLeft[y * 3 + channel] * (width - 1 - x) + rowRight[y * 3 + channel] * x + (width - 1) / 2) / (width - 1)).toByte()
                            }
                            // Alpha 255 tells cleanBitmap that this pixel carries a reconstructed
                            // colour.
                            pixels[destination + 3] = -1
                        }
                    }
                    overlayCrop.put(0, 0, pixels)
                } finally {
                    overlayCrop.release()
                }
            }
        } finally {
            patch.release()
            maskPatch.release()
            gray.release()
            rowBackground.release()
            rowBackgroundGray.release()
            generated.release()
            labels.release()
            shadow.release()
            kernel.release()
        }
    }

    /**
     * Median of one channel over three consecutive pixels starting at column x, computed as sum
     * minus minimum minus maximum. Example: 10, 200 and 30 give 240 - 10 - 200 = 30.
     */
    private fun median(pixels: ByteArray, rowStart: Int, channel: Int, x: Int): Int {
        val first = pixels[(rowStart + x) * 3 + channel].toInt() and 255
        val second = pixels[(rowStart + x + 1) * 3 + channel].toInt() and 255
        val third = pixels[(rowStart + x + 2) * 3 + channel].toInt() and 255
        return first + second + third - min(first, min(second, third)) - max(first, max(second, third))
    }
}
