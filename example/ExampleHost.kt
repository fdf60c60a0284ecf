// Starts the example host on the calls file named by -Dcalls: prints both modules' names,
// constants and events, runs each call, prints its result and every event, and ends with OnDestroy.
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import packserver.PackServer
import pagemodel.PageCanvas
import pagemodel.PageModel
import pagemodel.PageWebView

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val script = JSONObject(File(System.getProperty("calls")).readText())
    val context = RuntimeEnvironment.getApplication()
    val cache = context.cacheDir.path
    // The modules read only files under the app's cache and files directories.
    mapOf("files" to context.cacheDir, "chapterFiles" to File(context.filesDir, "phone-chapters")).forEach { (key, directory) ->
      val files = script.optJSONArray(key) ?: return@forEach
      for (index in 0 until files.length()) File(files.getString(index)).let { it.copyTo(File(directory, it.name), true) }
    }
    val component = script.optJSONObject("webview")?.let(::webView)
    val host = Host(context) { module, name, body -> println("event $module.$name ${JSONObject.wrap(body)}") }
    host.definitions.values.forEach { definition ->
      println("module ${definition.name} events ${definition.events}")
      definition.constants.forEach { (name, value) -> println("  constant $name = ${JSONObject.wrap(value())}") }
    }
    val calls = script.getJSONArray("calls")
    val registered = mutableListOf<String>()
    // The language-pack server stand-in, on this machine.
    val packs = PackServer(File("stubs/language-packs"), File(System.getProperty("packKeystore")), "changeit")
    for (index in 0 until calls.length()) {
      val call = calls.getJSONArray(index)
      val arguments = Host.argument(call.getJSONArray(2), cache, context.filesDir.path) as List<*>
      println("call ${call.getString(0)}.${call.getString(1)}")
      val settled = host.call(call.getString(0), call.getString(1), *arguments.toTypedArray())
      println("  $settled")
      if (call.getString(1) == "registerImage" && !settled.rejected) registered += settled.value as String
      // The app's directories go when the run ends, so the files that a result names are kept.
      Regex("file:(?://)?(/[^\"\\\\]+)").findAll(settled.toString().replace("\\/", "/")).forEach {
        val file = File(it.groupValues[1])
        if (file.isFile && file.path.startsWith(context.dataDir.parent)) {
          println("  kept " + file.copyTo(File("target/example-output", file.name), true).path)
        }
      }
    }
    packs.close()
    // The page asks for the registered images: the component's request event, and the file it serves.
    registered.forEachIndexed { index, url ->
      val (event, resource) = component!!.intercept(url, mapOf("Sec-Fetch-Dest" to "image"), "request-$index")
      println("request $url")
      println("  event ${JSONObject(event.toHashMap())}")
      println("  resolved ${resource?.file} for ${resource?.pageOrigin}")
    }
    component?.close()
    host.destroy()
    println("destroyed")
  }

  /** The page that the app's WebView shows, built from the calls file's "webview" section. */
  private fun webView(section: JSONObject): WebViewComponent {
    val images = LinkedHashMap<String, Pair<ByteArray, String>>()
    val aliases = LinkedHashMap<String, String>()
    val canvases = mutableListOf<PageCanvas>()
    section.optJSONArray("images")?.let { list ->
      for (index in 0 until list.length()) {
        val image = list.getJSONObject(index)
        val bytes = File(image.getString("file")).readBytes()
        if (image.has("blob")) {
          aliases[image.getString("url")] = image.getString("blob")
          images[image.getString("blob")] = bytes to "application/octet-stream"
        } else {
          images[image.getString("url")] = bytes to "image/" + image.getString("file").substringAfterLast('.')
        }
      }
    }
    section.optJSONArray("canvases")?.let { list ->
      for (index in 0 until list.length()) {
        val canvas = list.getJSONObject(index)
        val bitmap = Bitmap.createScaledBitmap(
          BitmapFactory.decodeFile(canvas.getString("file")), canvas.getInt("width"), canvas.getInt("height"), true
        )
        canvases += PageCanvas(canvas.getString("url"), bitmap, canvas.getInt("x"), canvas.getInt("y"))
        images[canvas.getString("url")] = PageWebView.png(bitmap) to "application/octet-stream"
      }
    }
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    return WebViewComponent(activity, section.getString("scope"), PageModel(section.getString("page"), images, canvases, aliases))
  }
}
