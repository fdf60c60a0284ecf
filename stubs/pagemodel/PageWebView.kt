// Stand-in for the WebView's page and renderer, which can't run here: a WebView built from a small
// page model that answers the page hooks the app's code evaluates (window.__daldatia*), writes its
// images into an MHTML archive on saveWebArchive, draws its canvases so that PixelCopy copies them,
// and completes visual-state callbacks.
package pagemodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** A canvas of the page: the blob URL it was exported under, its pixels and its place in CSS pixels. */
class PageCanvas(val url: String, val bitmap: Bitmap, val x: Int, val y: Int)

/**
 * The page: its URL; image URLs with their bytes and types; canvases; and aliases from an image URL
 * to the blob URL whose bytes the archive holds.
 */
class PageModel(
  var url: String,
  val images: Map<String, Pair<ByteArray, String>> = emptyMap(),
  val canvases: List<PageCanvas> = emptyList(),
  val aliases: Map<String, String> = emptyMap(),
)

class PageWebView(context: Context, private val page: PageModel) : WebView(context) {
  private val main = Handler(Looper.getMainLooper())
  private val capturing = mutableSetOf<String>()
  val released = mutableListOf<String>()
  var archives = 0
    private set

  init {
    setWillNotDraw(false)
  }

  override fun getUrl(): String = page.url

  override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
    // window.__daldatiaName?.(arguments), maybe inside JSON.stringify(...).
    val hook = Regex("window\\.__daldatia(\\w+)\\?\\.\\(").find(script)
    val arguments = hook?.let {
      val inner = script.substring(it.range.last + 1).removeSuffix(")")
      JSONArray("[" + (if (script.startsWith("JSON.stringify(")) inner.removeSuffix(")") else inner) + "]")
    }
    // JSON.stringify's value, as evaluateJavascript hands it on: a JSON string literal, or null.
    val result: String = when (hook?.groupValues?.get(1)) {
      "ArchiveResources" -> {
        val requested = arguments!!.getJSONArray(0).let { urls -> List(urls.length()) { urls.getString(it) } }
        JSONObject.quote(
          JSONObject()
            .put("canvases", JSONArray(page.canvases.map { it.url }.filter { it in requested }))
            .put("aliases", JSONObject(page.aliases.filterKeys { it in requested }))
            .toString()
        )
      }
      "BeginCanvasCapture" -> page.canvases.firstOrNull { it.url == arguments!!.getString(0) }?.let { canvas ->
        capturing += arguments!!.getString(1)
        JSONObject.quote(
          JSONObject()
            .put("x", canvas.x)
            .put("y", canvas.y)
            .put("width", canvas.bitmap.width)
            .put("height", canvas.bitmap.height)
            .put("viewportWidth", width)
            .toString()
        )
      } ?: "null"
      "EndCanvasCapture" -> capturing.remove(arguments!!.getString(0)).toString()
      "ReleaseArchiveResources" -> {
        val urls = arguments!!.getJSONArray(0)
        for (index in 0 until urls.length()) released += urls.getString(index)
        "null"
      }
      else -> "null"
    }
    main.post { resultCallback?.onReceiveValue(result) }
  }

  override fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) {
    archives++
    val boundary = "----MultipartBoundary--page-model----"
    File(basename).bufferedWriter().use { out ->
      out.write("From: <Saved by the page model>\r\nSnapshot-Content-Location: ${page.url}\r\n")
      out.write("MIME-Version: 1.0\r\nContent-Type: multipart/related;\r\n\ttype=\"text/html\";\r\n\tboundary=\"$boundary\"\r\n\r\n")
      out.write("--$boundary\r\nContent-Type: text/html\r\nContent-Location: ${page.url}\r\n\r\n<html></html>\r\n")
      page.images.forEach { (url, image) ->
        out.write("--$boundary\r\nContent-Type: ${image.second}\r\nContent-Transfer-Encoding: base64\r\n")
        out.write("Content-Location: $url\r\n\r\n")
        out.write(Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(image.first) + "\r\n")
      }
      out.write("--$boundary--\r\n")
    }
    main.post { callback?.onReceiveValue(basename) }
  }

  override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) {
    main.post { callback.onComplete(requestId) }
  }

  // Layout is the renderer's part too: WebView hands measuring and its frame to it.
  override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
    val changed = left != this.left || top != this.top || right != this.right || bottom != this.bottom
    this.left = left
    this.top = top
    this.right = right
    this.bottom = bottom
    return changed
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.WHITE)
    // The viewport is as wide as the view, so CSS pixels are the view's pixels.
    page.canvases.forEach { canvas.drawBitmap(it.bitmap, it.x.toFloat(), it.y.toFloat(), null) }
  }

  companion object {
    fun png(bitmap: Bitmap): ByteArray =
      ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  }
}
