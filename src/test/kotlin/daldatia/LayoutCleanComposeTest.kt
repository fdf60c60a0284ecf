/*
 * Checks the vision module's layout, clean and compose functions through the example Host, on one
 * 600 by 800 page drawn by drawPage. Tests that need groups run recognize and then layout, passing
 * each JSON result on as a string. Layout's boxes and balloon polygon are checked with Region
 * arithmetic. Clean's overlay and compose's page are read back with readPng and compared pixel by
 * pixel with the source.
 */
package daldatia

import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import example.Host
import expo.modules.toonswitchvision.FlatPageRenderer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutCleanComposeTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = Host(context)
  private val gray = Color.rgb(200, 200, 200)
  /**
   * One balloon oval spans (60,60) to (540,340) and holds two lines. Loose text sits at baseline
   * 600 on a grey (200,200,200) background, the value clean must restore there.
   */
  private val page = drawPage(
    context, "page.png", listOf(floatArrayOf(60f, 60f, 540f, 340f) to listOf("WAIT FOR ME", "PLEASE")),
    background = gray, loose = listOf(600f to "LATER THAT DAY"),
  )

  private fun layout(): JSONArray {
    // Both calls resolve with JSON strings. A rejected call has a null value, so the cast throws
    // here instead of an assertion failing.
    val bubbles = JSONObject(host.call("DaldaTiaVision", "recognize", page, "en").value as String).getJSONArray("bubbles")
    return JSONObject(host.call("DaldaTiaVision", "layout", page, bubbles.toString()).value as String).getJSONArray("groups")
  }

  private fun rect(array: JSONArray) = Rect(array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3))

  @Test
  fun layoutFindsTheBalloonAroundTheText() {
    val groups = layout()
    val balloon = groups.getJSONObject(0)
    val polygon = balloon.getJSONArray("bubble_polygon")
    assertTrue(polygon.length() in 3..256)
    // The polygon's points become a closed Path, and setPath fills it into a Region clipped to the
    // page, giving the balloon's inside as an area.
    val outline = Path().apply {
      for (index in 0 until polygon.length()) {
        val point = polygon.getJSONArray(index)
        if (index == 0) moveTo(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
        else lineTo(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
      }
      close()
    }
    val inside = Region().apply { setPath(outline, Region(0, 0, 600, 800)) }
    val box = rect(balloon.getJSONArray("box"))
    val layoutBox = rect(balloon.getJSONArray("layout_box"))
    // Region.op returns whether the result is non-empty, so negating it asserts that no part of
    // box lies outside the balloon.
    assertTrue(Region(box).op(inside, Region.Op.DIFFERENCE).not())
    assertTrue(layoutBox.contains(box) && layoutBox.width() > box.width())
    assertTrue(Region(layoutBox).op(inside, Region.Op.DIFFERENCE).not())
    assertTrue(inside.bounds.left >= 55 && inside.bounds.right <= 545 && inside.bounds.bottom <= 345)
    // The loose text on the grey page has no balloon: its layout box is its box.
    val loose = groups.getJSONObject(1)
    assertFalse(loose.has("bubble_polygon"))
    assertEquals(loose.getJSONArray("box").toString(), loose.getJSONArray("layout_box").toString())
  }

  @Test
  fun cleanWhitensBalloonsAndInpaintsTheRest() {
    val groups = layout()
    val result = JSONObject(host.call("DaldaTiaVision", "clean", page, groups.toString(), "page-0001-v1").value as String)
    val overlay = readPng(result.getString("uri"))
    val source = readPng(page)
    assertEquals(Color.TRANSPARENT, overlay.getPixel(10, 10))
    for (index in 0..1) {
      val box = rect(groups.getJSONObject(index).getJSONArray("lines").getJSONArray(0))
      var checked = 0
      for (y in box.top until box.bottom) for (x in box.left until box.right) {
        // Only dark source pixels, with red at 60 or less, are text ink. Each must turn opaque:
        // near white in the balloon and near the grey 200 for the loose line, within 30.
        if (Color.red(source.getPixel(x, y)) > 60) continue
        val cleaned = overlay.getPixel(x, y)
        assertEquals(255, Color.alpha(cleaned))
        val expected = if (index == 0) 255 else 200
        assertTrue("($x,$y) ${Integer.toHexString(cleaned)}", Math.abs(Color.red(cleaned) - expected) < 30)
        checked++
      }
      assertTrue(checked > 50)
    }
  }

  @Test
  fun cleanRejectsBadVersionsAndStaleTickets() {
    val groups = layout().toString()
    assertEquals("DEVICE_CLEANUP_FAILED", host.call("DaldaTiaVision", "clean", page, groups, "v1/../x").code)
    // start does not wait, so this clean is still pending when cancelPending runs, and it then
    // rejects with the cancel message.
    val stale = host.start("DaldaTiaVision", "clean", page, groups, "page-0001-v1")
    host.call("DaldaTiaVision", "cancelPending")
    assertEquals("DEVICE_CLEANUP_FAILED", Host.await(stale).code)
    assertEquals("TRANSLATION_CANCELED", stale.get().message)
  }

  @Test
  fun composeDrawsTheTranslationIntoItsRegion() {
    // Polygon points are fractions of the page: 0.2..0.8 by 0.1..0.4 map to x 120..480 and y
    // 80..320, the area scanned for changes below.
    val regions = JSONArray().put(
      JSONObject()
        .put("polygon", JSONArray("[[0.2,0.1],[0.8,0.1],[0.8,0.4],[0.2,0.4]]"))
        .put("processingStatus", "rendered")
        .put("translatedText", "ESPERA POR MÍ")
    )
    val chapters = File(context.filesDir, "phone-chapters")
    // A chapter id with a slash is refused and leaves phone-chapters empty or absent, since
    // listFiles returns null for a missing folder.
    val failed = host.call("DaldaTiaVision", "compose", page, regions.toString(), "chapter/0001", 400.0)
    assertEquals("DEVICE_RASTER_FAILED", failed.code)
    assertTrue(chapters.listFiles().isNullOrEmpty())
    val result = JSONObject(host.call("DaldaTiaVision", "compose", page, regions.toString(), "chapter-0001", 400.0).value as String)
    assertEquals("[\"rendered\"]", result.getJSONArray("statuses").toString())
    assertTrue(result.getJSONArray("fontSizes").getInt(0) > 8)
    val file = File(android.net.Uri.parse(result.getString("uri")).path!!)
    assertEquals(chapters.canonicalPath, file.parentFile!!.canonicalPath)
    val drawn = readPng(result.getString("uri"))
    val source = readPng(page)
    var changed = 0
    // Every second pixel in each direction of the region is compared, and the pixel at (10,700),
    // far below it, must stay unchanged.
    for (y in 80 until 320 step 2) for (x in 120 until 480 step 2) if (drawn.getPixel(x, y) != source.getPixel(x, y)) changed++
    assertTrue(changed > 100)
    assertEquals(source.getPixel(10, 700), drawn.getPixel(10, 700))
  }

  @Test
  fun verticalTextTakesTheMatchingVerticalPunctuation() {
    // glyphs is private, so it is made accessible and invoked with the FlatPageRenderer object as
    // receiver. The ideographic comma and full stop must become their vertical forms.
    val glyphs = FlatPageRenderer::class.java.getDeclaredMethod("glyphs", String::class.java)
    glyphs.isAccessible = true
    assertEquals(listOf("好", "︑", "好", "︒"), glyphs.invoke(FlatPageRenderer, "好、好。"))
  }
}
