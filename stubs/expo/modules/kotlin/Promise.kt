// Stand-in for the Expo runtime's Promise: the real one settles a JavaScript promise through JSI.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
