/*
 * Checks the vision module's constants, recognize and cancellation through the Host, on a page
 * with two balloons. recognize resolves with a JSON string holding the page width and the bubbles.
 * Each bubble carries a reading order, text, line boxes, a box and a font colour. The cancellation
 * test starts three calls without waiting, awaits them together and then reads the module's ocr
 * and recognizer fields.
 */
package daldatia

import android.graphics.Color
import example.Host
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VisionTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = Host(context)

  /**
   * Each call redraws two.png in the cache: two stacked balloons on white, the first with two
   * lines and the second with one.
   */
  private fun twoBalloons() = drawPage(
    context, "two.png", listOf(
      floatArrayOf(40f, 40f, 560f, 300f) to listOf("WHERE ARE YOU", "MY FRIEND"),
      floatArrayOf(60f, 420f, 540f, 640f) to listOf("THE NIGHT IS LONG"),
    )
  )

  @Test
  fun hostReadsConstantsAndSettlesPromises() {
    val definition = host.definitions.getValue("DaldaTiaVision")
    // Constants are stored as functions, so they are called to get their values.
    assertEquals(listOf("zh", "zh-tw", "en"), definition.constants.getValue("ocrLanguages")())
    assertEquals("telea-overlay-v13", definition.constants.getValue("cleanupVersion")())
    val unsupported = host.call("DaldaTiaVision", "recognize", twoBalloons(), "xx")
    assertEquals("DEVICE_OCR_FAILED", unsupported.code)
  }

  @Test
  fun recognizeGroupsLinesIntoBubblesInReadingOrder() {
    val result = JSONObject(host.call("DaldaTiaVision", "recognize", twoBalloons(), "en").value as String)
    assertEquals(600, result.getInt("width"))
    val bubbles = result.getJSONArray("bubbles")
    assertEquals(2, bubbles.length())
    val first = bubbles.getJSONObject(0)
    assertEquals(0, first.getInt("reading_order"))
    assertEquals("WHERE ARE YOU MY FRIEND", first.getString("text"))
    assertEquals(2, first.getJSONArray("lines").length())
    val line = first.getJSONArray("lines").getJSONArray(0)
    // drawPage puts the first baseline at 170 - 38 + 30 = 162, so the line's top and bottom fall
    // in these ranges, inside the oval's 40..560 span.
    assertTrue(line.getInt(1) in 120..180 && line.getInt(3) in 130..200 && line.getInt(0) >= 40 && line.getInt(2) <= 560)
    val box = first.getJSONArray("box")
    assertEquals(line.getInt(1), box.getInt(1))
    assertTrue(first.getJSONArray("font_color").getInt(0) < 80)
    assertEquals("THE NIGHT IS LONG", bubbles.getJSONObject(1).getString("text"))
  }

  @Test
  fun recognizeRejectsUnreadableInput() {
    // The copy is a readable PNG, but it lives in the JVM's temporary directory rather than the
    // app's, and it is refused.
    val outside = createTempFile(suffix = ".png").apply { writeBytes(java.io.File(android.net.Uri.parse(twoBalloons()).path!!).readBytes()) }
    val rejected = host.call("DaldaTiaVision", "recognize", "file://" + outside.path, "en")
    assertEquals("DEVICE_OCR_FAILED", rejected.code)
    outside.delete()
  }

  @Test
  fun cancelPendingRejectsQueuedWorkAndReleaseFreesTheEngine() {
    val page = twoBalloons()
    // The second recognize waits behind the first, so cancelPending rejects it. allOf makes sure
    // all three calls have settled.
    val running = host.start("DaldaTiaVision", "recognize", page, "en")
    val queued = host.start("DaldaTiaVision", "recognize", page, "en")
    val canceled = host.start("DaldaTiaVision", "cancelPending")
    Host.await(CompletableFuture.allOf(running, queued, canceled))
    assertEquals("DEVICE_OCR_FAILED", queued.get().code)
    assertEquals("TRANSLATION_CANCELED", queued.get().message)
    assertTrue(host.call("DaldaTiaVision", "recognize", page, "en").value is String)
    assertTrue(host.vision.ocr != null)
    assertEquals(false, host.call("DaldaTiaVision", "cancelAndRelease").rejected)
    assertNull(host.vision.ocr)
    assertEquals("", host.vision.recognizer)
  }
}
