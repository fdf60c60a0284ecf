/*
 * Tests the vision module's web-image calls against a WebViewComponent that shows a PageModel,
 * along with request events and archive extraction. Each test builds a fresh component, which
 * begins the page's document, and close ends that document after the test. originals turns the URI
 * strings that originalImages resolves with into Files.
 */
package daldatia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.daldatia.images.extract
import example.Host
import example.WebViewComponent
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pagemodel.PageCanvas
import pagemodel.PageModel
import pagemodel.PageWebView

@RunWith(RobolectricTestRunner::class)
class WebImagesTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = Host(context)
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val scope = "https://comics.example"
  private val page = "https://comics.example/chapter/1"
  private val first = "https://cdn.comics.example/p1.png"
  private val second = "https://cdn.comics.example/p2.jpg"
  private val marked = "https://cdn.comics.example/p3.png?__aimanga_image=1"
  private val canvasUrl = "blob:https://comics.example/c1"
  private val canvas = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
  /**
   * Payloads: a PNG URL, a blob that the .jpg URL is aliased to, a URL already carrying the
   * __aimanga_image marker, and a canvas blob whose page canvas is a 100 by 80 red bitmap at
   * (10,20).
   */
  private val bytes = mapOf(
    first to "first-image-bytes".toByteArray(),
    "blob:https://comics.example/b2" to "second-image-bytes".toByteArray(),
    marked to "marked-image-bytes".toByteArray(),
    canvasUrl to "canvas-archive-bytes".toByteArray(),
  )
  /**
   * Blob URLs are served as application/octet-stream and the rest as image/png. The .jpg URL has
   * no entry of its own and reaches its bytes only through its blob alias.
   */
  private val model = PageModel(
    page,
    bytes.mapValues { (url, data) -> data to if (url.startsWith("blob:")) "application/octet-stream" else "image/png" },
    listOf(PageCanvas(canvasUrl, canvas, 10, 20)),
    mapOf(second to "blob:https://comics.example/b2"),
  )
  /**
   * var so a test can replace the component; close then acts on the current one.
   */
  private var component = WebViewComponent(activity, scope, model)

  @After
  fun close() = component.close()

  @Suppress("UNCHECKED_CAST")
  private fun originals(vararg urls: String, page: String = this.page): Map<String, File> {
    val settled = host.call("DaldaTiaVision", "originalImages", scope, page, urls.toList(), "chapter-0001")
    check(!settled.rejected) { settled.toString() }
    return (settled.value as Map<String, String>).mapValues { File(Uri.parse(it.value).path!!) }
  }

  @Test
  fun originalImagesExtractsTheArchiveOnceAndSkipsMarkedUrls() {
    // The marked URL is left out and the aliased .jpg yields its blob's bytes. A repeat call gives
    // the same files, while the view saved only one archive.
    val files = originals(first, second, marked)
    assertEquals(setOf(first, second), files.keys)
    assertArrayEquals(bytes[first], files.getValue(first).readBytes())
    assertArrayEquals(bytes["blob:https://comics.example/b2"], files.getValue(second).readBytes())
    assertEquals(files, originals(first, second))
    assertEquals(1, component.view.archives)
    assertTrue(component.view.released.containsAll(listOf(first, second)))
  }

  @Test
  fun canvasesAreCapturedOnlyWhenAllowed() {
    // Without permission, the canvas comes from archive bytes. On a new document with capture
    // allowed, the red bitmap is captured at full width and no archive is saved.
    assertArrayEquals(bytes[canvasUrl], originals(canvasUrl).getValue(canvasUrl).readBytes())
    component.close()
    component = WebViewComponent(activity, scope, model)
    host.call("DaldaTiaVision", "setCanvasCaptureAllowed", scope, true)
    val captured = BitmapFactory.decodeFile(originals(canvasUrl).getValue(canvasUrl).path)
    assertEquals(100, captured.width)
    assertEquals(Color.RED, captured.getPixel(50, 40))
    assertEquals(0, component.view.archives)
  }

  @Test
  fun changedPagesAreRejected() {
    // A page URL other than the document's is refused. After navigate moves the document to
    // chapter 2, the old URL is refused under ERR_ORIGINAL_IMAGES.
    val changed = host.call("DaldaTiaVision", "originalImages", scope, "https://comics.example/chapter/2", listOf(first), "chapter-0001")
    assertEquals("DOCUMENT_CHANGED", changed.message)
    component.navigate("https://comics.example/chapter/2")
    val stale = host.call("DaldaTiaVision", "originalImages", scope, page, listOf(first), "chapter-0001")
    assertEquals("ERR_ORIGINAL_IMAGES", stale.code)
    assertEquals("DOCUMENT_CHANGED", stale.message)
  }

  @Test
  fun registeredImagesResolveToTheirFiles() {
    val chapters = File(context.filesDir, "phone-chapters").apply { mkdirs() }
    val png = File(chapters, "page.png").apply { writeBytes(PageWebView.png(canvas)) }
    val url = host.call("DaldaTiaVision", "registerImage", scope, page, first, Uri.fromFile(png).toString()).value as String
    // registerImage returns the original URL with a __aimanga_image query, and the same URL for a
    // repeat registration. Intercepting that URL resolves to the PNG's canonical file.
    assertTrue(url.startsWith("$first?__aimanga_image="))
    assertEquals(url, host.call("DaldaTiaVision", "registerImage", scope, page, first, Uri.fromFile(png).toString()).value)
    assertEquals(png.canonicalFile, component.intercept(url, emptyMap(), "1").second!!.file)
    val text = File(chapters, "page.txt").apply { writeText("not a png image") }
    // A text file in the same folder and a content: URI are both rejected.
    assertTrue(host.call("DaldaTiaVision", "registerImage", scope, page, first, Uri.fromFile(text).toString()).rejected)
    assertTrue(host.call("DaldaTiaVision", "registerImage", scope, page, first, "content://media/1").rejected)
  }

  @Test
  fun interceptedRequestsBecomeEvents() {
    // Percent escapes are decoded in the path, query and fragment, and the lower-case
    // sec-fetch-dest header still gives resourceType image.
    val event = component.intercept("https://cdn.comics.example/a%20b/c.png?q=%26x#f%20g", mapOf("sec-fetch-dest" to "image"), "7")
      .first.toHashMap()
    assertEquals("image", event["resourceType"])
    assertEquals("/a b/c.png", event["path"])
    assertEquals("q=&x", event["query"])
    assertEquals("f g", event["fragment"])
    assertEquals("cdn.comics.example", event["host"])
    assertEquals("7", event["requestId"])
  }

  @Test
  fun extractDeletesItsFilesWhenAnImageIsOutOfBounds() {
    val archive = File(context.cacheDir, "page.mhtml")
    // The second image is four zero bytes. extract rejects it with IMAGE_SIZE_INVALID and must
    // leave the originals directory existing but empty, as listFiles()!! requires.
    val broken = PageModel(page, linkedMapOf(first to ("first-image-bytes".toByteArray() to "image/png"), second to (ByteArray(4) to "image/jpeg")))
    // saveWebArchive writes the page to archive.path as given, with no autoname and no callback.
    PageWebView(activity, broken).saveWebArchive(archive.path, false, null)
    val directory = File(context.cacheDir, "originals")
    val error = runCatching { extract(archive, directory, "chapter-0001") {} }.exceptionOrNull()
    assertEquals("IMAGE_SIZE_INVALID", error?.message)
    assertEquals(0, directory.listFiles()!!.size)
  }
}
