/*
 * Returns the reflected type List<String> on every call, from a singleton zero-argument function
 * object.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionStringListType3 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
