/*
 * Returns a new list of thirteen fixed language tags each time it is invoked, typed as Any.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0

class SupportedLanguagesConstant7 : Function0<Any?> {
  override fun invoke(): Any {
    return listOf("ko", "ja", "en", "zh", "zh-Hans", "zh-Hant", "es", "fr", "pt", "de",
        "it", "tr", "ar")
  }
}
