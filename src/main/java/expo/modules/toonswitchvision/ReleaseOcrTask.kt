/*
 * Releases the module's OCR instance and then clears the reference, blocking this thread until the
 * release finishes.
 */
package expo.modules.toonswitchvision

import kotlinx.coroutines.runBlocking

internal class ReleaseOcrTask(private val module: DaldaTiaVisionModule) : Runnable {
  override fun run() {
    runBlocking {
      module.ocr?.release()
      module.ocr = null
    }
  }
}
