/*
 * Draws the given regions onto the page bitmap and saves it as a PNG under
 * filesDir/phone-chapters. FlatPageRenderer.draw paints under a GenerationGuard and returns the
 * font sizes. The ticket is checked again after the file is written, and only then does it resolve
 * a JSON summary. Any failure deletes the partly written file and rejects with
 * DEVICE_RASTER_FAILED.
 */
package expo.modules.toonswitchvision

import android.graphics.Bitmap
import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class RasterTask(
  private val chapter: String,
  private val module: DaldaTiaVisionModule,
  private val uri: String,
  private val regionsJson: String,
  private val displayWidth: Double,
  private val ticket: Long,
  private val promise: Promise
) : Runnable {
  override fun run() {
    var output: File? = null
    try {
      // The chapter must be 8 to 128 letters, digits, underscores or hyphens, which keeps path
      // separators out of the file name built below.
      require(chapter.matches(Regex("[A-Za-z0-9_-]{8,128}")))
      val start = System.nanoTime()
      val bitmap = module.image(uri, true)
      try {
        val regions = JSONArray(regionsJson)
        val widths = FlatPageRenderer.draw(
          bitmap, regions, module.comicTypeface, displayWidth, GenerationGuard(ticket, module)
        )
        val directory = File(module.context.filesDir, "phone-chapters").also {
          // mkdirs returns false when the directory already exists, so isDirectory accepts that
          // case.
          check(it.mkdirs() || it.isDirectory)
        }
        val file = File(directory, "$chapter-${UUID.randomUUID()}-raster.png")
        // Set before writing so the catch block can delete a file left by a failed or canceled
        // run.
        output = file
        val stream = FileOutputStream(file)
        val compressed = stream.use {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        check(compressed)
        // Checked after the PNG is written, so a canceled generation deletes the file instead of
        // resolving.
        check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
        promise.resolve(
          JSONObject()
            .put("uri", Uri.fromFile(file).toString())
            .put("width", bitmap.width)
            .put("height", bitmap.height)
            .put("statuses", JSONArray(List(regions.length()) {
              regions.getJSONObject(it).optString("processingStatus")
            }))
            .put("fontSizes", widths)
            .put(
              "polygons",
              JSONArray().also { polygons ->
                for (index in 0 until regions.length()) {
                  polygons.put(regions.getJSONObject(index).getJSONArray("polygon"))
                }
              }
            )
            .put("elapsed_ms", (System.nanoTime() - start) / 1_000_000.0)
            .put("bytes", file.length())
            .toString()
        )
      } finally {
        bitmap.recycle()
      }
    } catch (error: Throwable) {
      output?.delete()
      promise.reject("DEVICE_RASTER_FAILED", error.message, error)
    }
  }
}
