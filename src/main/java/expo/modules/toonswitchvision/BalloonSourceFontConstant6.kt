/*
 * Returns one fixed string on every call, typed as Any for a zero-argument function.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0

class BalloonSourceFontConstant6 : Function0<Any?> {
  override fun invoke(): Any {
    return "balloon-source-font-v9"
  }
}
