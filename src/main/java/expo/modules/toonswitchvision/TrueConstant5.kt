/*
 * Zero-argument function that always returns true, boxed and typed as Any.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0

class TrueConstant5 : Function0<Any?> {
  override fun invoke(): Any {
    return true
  }
}
