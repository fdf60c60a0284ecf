// Stand-in for the Expo runtime's AppContext: it hands a module its React context, and events
// that the module sends go to the host's listener.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
)
