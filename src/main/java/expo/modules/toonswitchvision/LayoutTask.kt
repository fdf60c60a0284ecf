/*
 * Runs one layout pass as a Runnable: it checks that its ticket still matches the module's current
 * generation and that OpenCV initialises, then loads the image at uri and refines the parsed group
 * JSON with BubbleVision under a GenerationGuard. It resolves the result with elapsed_ms added,
 * and any throwable, including cancellation, rejects with DEVICE_LAYOUT_FAILED.
 */
package expo.modules.toonswitchvision

import android.util.Log
import com.paddle.ocr.util.OpenCVUtils
import expo.modules.kotlin.Promise
import expo.modules.toonswitchvision.bubbles.BubbleVision
import org.json.JSONArray

internal class LayoutTask(
  private val ticket: Long,
  private val module: DaldaTiaVisionModule,
  private val uri: String,
  private val groupsJson: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
      check(OpenCVUtils.init(module.context)) { "OCR_ENGINE_UNAVAILABLE" }
      val start = System.nanoTime()
      val bitmap = module.image(uri)
      try {
        promise.resolve(
          BubbleVision.refine(
            bitmap, JSONArray(groupsJson), GenerationGuard(ticket, module)
          ).put("elapsed_ms", (System.nanoTime() - start) / 1_000_000.0)
            .toString()
        )
      } finally {
        // Recycled in finally so the pixels are freed whether refine succeeds or throws.
        bitmap.recycle()
      }
    } catch (error: Throwable) {
      Log.e("DaldaTiaVision", "layout failed", error)
      promise.reject("DEVICE_LAYOUT_FAILED", error.message, error)
    }
  }
}
