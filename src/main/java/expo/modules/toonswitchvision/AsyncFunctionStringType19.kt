/*
 * Singleton function object that yields the KType for String on every invocation.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionStringType19 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
