// The example host: it plays the Expo runtime's part (creating the modules with an AppContext,
// reading their definitions, calling their functions by name with JavaScript-like arguments and a
// Promise, passing on their events, running OnDestroy) under Robolectric, and no more.
package example

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.toonswitchtranslation.DaldaTiaTranslationModule
import expo.modules.toonswitchvision.DaldaTiaVisionModule
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** A settled promise: its value, or its rejection's code and message. */
class Settled(val value: Any?, val code: String? = null, val message: String? = null) {
  val rejected get() = code != null

  override fun toString() = if (rejected) "rejected $code: $message" else "resolved ${JSONObject.wrap(value)}"
}

class Host(context: Context, private val onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }) {
  val reactContext = ReactContext(context)
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val vision = DaldaTiaVisionModule()
  val translation = DaldaTiaTranslationModule()
  val definitions: Map<String, ModuleDefinitionData> = listOf(vision, translation).associate { module ->
    module.appContext = AppContext(reactContext) { name, body ->
      synchronized(events) { events += name to body }
      onEvent(module.javaClass.simpleName, name, body)
    }
    module.definition().let { it.name to it }
  }

  /** Calls a function and waits for its promise, running the main looper meanwhile. */
  fun call(module: String, function: String, vararg arguments: Any?) = await(start(module, function, *arguments))

  fun start(module: String, function: String, vararg arguments: Any?): CompletableFuture<Settled> {
    val settled = CompletableFuture<Settled>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled.complete(Settled(value))
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled.complete(Settled(null, code, message))
      }
    }
    requireNotNull(definitions[module]) { "No module $module" }.call(function, arguments.toList(), promise)
    return settled
  }

  fun destroy() = definitions.values.forEach { it.onDestroy() }

  companion object {
    fun <T> await(future: CompletableFuture<T>, seconds: Long = 300): T {
      val deadline = System.nanoTime() + seconds * 1_000_000_000
      while (!future.isDone) {
        check(System.nanoTime() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
      }
      return future.get()
    }

    /** JSON values as Expo converts JavaScript values: arrays to lists, numbers to Double. */
    fun argument(value: Any?, cache: String, files: String): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONArray -> List(value.length()) { argument(value.get(it), cache, files) }
      is JSONObject -> value.keys().asSequence().associateWith { argument(value.get(it), cache, files) }
      is Number -> value.toDouble()
      is String -> value.replace("{cache}", cache).replace("{files}", files)
      else -> value
    }
  }
}
