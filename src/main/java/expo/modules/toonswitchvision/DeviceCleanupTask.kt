/*
 * Runs one on-device image cleanup: it checks that the job is still current and the OCR engine
 * starts, loads the image, has the module clean the given groups, writes the result as a PNG in
 * the cache directory, and resolves the promise with a JSON summary. The ticket is compared with
 * the module's generation counter before and after cleaning, and the same pair is also given to
 * cleanBitmap as a GenerationGuard. Every failure rejects with DEVICE_CLEANUP_FAILED.
 */
package expo.modules.toonswitchvision

import android.graphics.Bitmap
import android.net.Uri

import com.paddle.ocr.util.OpenCVUtils

import expo.modules.kotlin.Promise

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class DeviceCleanupTask(
  private val ticket: Long,
  private val module: DaldaTiaVisionModule,
  private val sourceVersion: String,
  private val uri: String,
  private val groupsJson: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      // A newer generation means this job was superseded, and that message reaches the rejection.
      check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
      // sourceVersion must be 8 to 128 letters, digits, underscores or hyphens.
      require(Regex("[A-Za-z0-9_-]{8,128}").matches(sourceVersion))
      check(OpenCVUtils.init(module.context)) { "OCR_ENGINE_UNAVAILABLE" }
      val started = System.nanoTime()
      val source = module.image(uri)
      val groups = JSONArray(groupsJson)
      val preserved = JSONArray()
      val cleaned = try {
        module.cleanBitmap(
          source,
          groups,
          preserved,
          GenerationGuard(ticket, module),
        )
      } catch (error: Throwable) {
        // The source is recycled here because the finally below only covers code after cleaning
        // succeeds.
        source.recycle()
        throw error
      }
      try {
        // This is checked again because the generation may have changed while cleaning ran.
        check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
        val output = File(module.context.cacheDir, "daldatia-device-clean-${UUID.randomUUID()}.png")
        FileOutputStream(output).use { stream ->
          check(cleaned.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
        val result = JSONObject()
          .put("uri", Uri.fromFile(output).toString())
          .put("width", cleaned.width)
          .put("height", cleaned.height)
          .put("cleanup_version", module.cleanupVersion)
          .put("preserved_blocks", preserved)
          .put("cleanup_ms", (System.nanoTime() - started).toDouble() / 1_000_000)
          .put("upload_bytes", 0)
          .toString()
        promise.resolve(result)
      } finally {
        cleaned.recycle()
        source.recycle()
      }
    } catch (error: Throwable) {
      promise.reject("DEVICE_CLEANUP_FAILED", error.message, error)
    }
  }
}
