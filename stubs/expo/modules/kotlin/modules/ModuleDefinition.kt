// Stand-in for the Expo runtime's module-definition DSL. It records the name, constants, events,
// async functions and OnDestroy block so that a host can read and call them; the real runtime
// exposes them to JavaScript through JSI.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name = ""
  val constants = linkedMapOf<String, () -> Any?>()
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, AsyncFunctionComponent>()
  var onDestroy: () -> Unit = {}

  /** Calls a function by name; JavaScript arguments arrive as lists, strings, booleans and doubles. */
  fun call(name: String, arguments: List<Any?>, promise: Promise) {
    val function = functions[name] ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", name, null)
    function.call(arguments, promise)
  }
}

class AsyncFunctionComponent(
  private val takesPromise: Boolean,
  private val argumentCount: Int,
  private val body: (List<Any?>) -> Any?,
) {
  fun call(arguments: List<Any?>, promise: Promise) {
    try {
      val expected = if (takesPromise) argumentCount - 1 else argumentCount
      require(arguments.size == expected) { "Expected $expected arguments, got ${arguments.size}" }
      // A body that takes the promise settles it itself; otherwise its value resolves it.
      val value = body(if (takesPromise) arguments + promise else arguments)
      if (!takesPromise) promise.resolve(value.takeUnless { it == Unit })
    } catch (error: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", error.message ?: error.toString(), error)
    }
  }
}

class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    data.constants[name] = body
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy = body
  }

  @PublishedApi
  internal fun add(name: String, last: Class<*>?, count: Int, body: (List<Any?>) -> Any?) {
    data.functions[name] = AsyncFunctionComponent(last == Promise::class.java, count, body)
  }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, null, 0) { body() }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) =
    add(name, P0::class.java, 1) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) =
    add(name, P1::class.java, 2) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> Any?,
  ) = add(name, P2::class.java, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> Any?,
  ) = add(name, P3::class.java, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = add(name, P4::class.java, 5) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }
}
