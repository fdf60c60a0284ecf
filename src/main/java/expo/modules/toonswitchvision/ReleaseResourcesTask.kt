/*
 * Releases the OCR engine and clears the recognizer name while blocking this thread. It then logs
 * the current generation and resolves the promise with null. Any failure rejects the promise with
 * DEVICE_RELEASE_FAILED.
 */
package expo.modules.toonswitchvision

import android.util.Log

import expo.modules.kotlin.Promise

import kotlinx.coroutines.runBlocking

internal class ReleaseResourcesTask(
  private val module: DaldaTiaVisionModule,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      runBlocking {
        module.ocr?.release()
        module.ocr = null
        module.recognizer = ""
      }
      Log.i("DaldaTiaVision", "resources_released generation=${module.generation.get()}")
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("DEVICE_RELEASE_FAILED", error.message, error)
    }
  }
}
