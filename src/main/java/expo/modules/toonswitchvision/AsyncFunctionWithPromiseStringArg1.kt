/*
 * Returns the reflected KType for String each time this function object is invoked.
 */
package expo.modules.toonswitchvision

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseStringArg1 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
