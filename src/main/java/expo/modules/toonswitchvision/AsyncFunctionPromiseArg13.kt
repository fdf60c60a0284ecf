/*
 * Returns the reflected KType for the Expo Promise class each time this function object is
 * invoked.
 */
package expo.modules.toonswitchvision

import expo.modules.kotlin.Promise

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPromiseArg13 : Function0<KType> {
  override fun invoke(): KType = typeOf<Promise>()
}
