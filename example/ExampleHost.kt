// Starts the example host on the calls file named by -Dcalls: prints both modules' names,
// constants and events, runs each call, prints its result and every event, and ends with OnDestroy.
package example

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import packserver.PackServer

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val script = JSONObject(File(System.getProperty("calls")).readText())
    val context = RuntimeEnvironment.getApplication()
    val cache = context.cacheDir.path
    // The modules read only files under the app's cache and files directories.
    script.optJSONArray("files")?.let { files ->
      for (index in 0 until files.length()) File(files.getString(index)).let { it.copyTo(File(cache, it.name), true) }
    }
    val host = Host(context) { module, name, body -> println("event $module.$name ${JSONObject.wrap(body)}") }
    host.definitions.values.forEach { definition ->
      println("module ${definition.name} events ${definition.events}")
      definition.constants.forEach { (name, value) -> println("  constant $name = ${JSONObject.wrap(value())}") }
    }
    val calls = script.getJSONArray("calls")
    // The language-pack server stand-in, on this machine.
    val packs = PackServer(File("stubs/language-packs"), File(System.getProperty("packKeystore")), "changeit")
    for (index in 0 until calls.length()) {
      val call = calls.getJSONArray(index)
      val arguments = Host.argument(call.getJSONArray(2), cache) as List<*>
      println("call ${call.getString(0)}.${call.getString(1)}")
      val settled = host.call(call.getString(0), call.getString(1), *arguments.toTypedArray())
      println("  $settled")
      // The app's directories go when the run ends, so the files that a result names are kept.
      Regex("file:(?://)?(/[^\"\\\\]+)").findAll(settled.toString().replace("\\/", "/")).forEach {
        val file = File(it.groupValues[1])
        if (file.isFile && file.path.startsWith(context.dataDir.parent)) {
          println("  kept " + file.copyTo(File("target/example-output", file.name), true).path)
        }
      }
    }
    packs.close()
    host.destroy()
    println("destroyed")
  }
}
