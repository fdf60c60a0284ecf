/*
 * Recognises text in one image after checking the ticket, an API level of at least 26 and a
 * supported language. Inside runBlocking it maps the language to a recognizer model and detector
 * size, and reuses the PaddleOCR engine cached on the module while the model:arch key is
 * unchanged. BubbleVision.recognize runs under a GenerationGuard, so a newer generation aborts it,
 * and any failure rejects with DEVICE_OCR_FAILED.
 */
package expo.modules.toonswitchvision

import android.os.Build
import android.util.Log
import com.paddle.ocr.EngineConfig
import com.paddle.ocr.PaddleOCR
import com.paddle.ocr.PaddleOCRConfig
import com.paddle.ocr.util.OpenCVUtils
import expo.modules.kotlin.Promise
import expo.modules.toonswitchvision.bubbles.BubbleVision
import kotlinx.coroutines.runBlocking

internal class OcrTask(
  private val ticket: Long,
  private val module: DaldaTiaVisionModule,
  private val language: String,
  private val uri: String,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
      check(Build.VERSION.SDK_INT >= 26)
      require(
        language in listOf(
          "ko", "ja", "en", "zh", "zh-Hans", "zh-Hant",
          "es", "fr", "pt", "de", "it", "tr", "ar"
        )
      )
      val bitmap = module.image(uri)
      try {
        promise.resolve(
          runBlocking {
            check(OpenCVUtils.init(module.context)) { "OCR_ENGINE_UNAVAILABLE" }
            // Only ko and ar have their own models, for example tr maps to latin while ja, zh and
            // en fall through to multi.
            val model = when (language) {
              "ko" -> "ko"
              "ar" -> "arabic"
              "fr", "de", "es", "pt", "it", "tr" -> "latin"
              else -> "multi"
            }
            // en is the only language given the small detector, so en yields key multi:small and
            // ja yields multi:tiny.
            val arch = if (language == "en") "small" else "tiny"
            val key = "$model:$arch"
            // Switching recognizer models releases the previously loaded engine.
            if (module.recognizer != key) {
              module.ocr?.release()
              module.ocr = null
              module.recognizer = key
            }
            // boxThreshold is 0.3 for ko and en and 0.6 for every other language; a newly created
            // engine is stored on the module for later tasks.
            val ocr = module.ocr ?: PaddleOCR.create(
              module.context,
              PaddleOCRConfig(
                boxThreshold = if (model == "ko" || language == "en") 0.3f else 0.6f
              ),
              EngineConfig(2),
              "paddle/$arch/inference.onnx",
              "paddle/$model/inference.onnx",
              "paddle/$model/inference.yml"
            ).also {
              module.ocr = it
              Log.i(
                "DaldaTiaVision",
                "model_loaded generation=$ticket engine=$key"
              )
            }
            BubbleVision.recognize(ocr, bitmap, GenerationGuard(ticket, module))
          }.toString()
        )
      } finally {
        bitmap.recycle()
      }
    } catch (error: Throwable) {
      Log.e("DaldaTiaVision", "recognize failed", error)
      promise.reject("DEVICE_OCR_FAILED", error.message, error)
    }
  }
}
