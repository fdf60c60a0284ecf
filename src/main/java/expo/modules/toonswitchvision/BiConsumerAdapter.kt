/*
 * Wraps a two-argument Kotlin function as a java.util.function.BiConsumer that forwards both
 * arguments unchanged.
 */
package expo.modules.toonswitchvision

import java.util.function.BiConsumer

private class BiConsumerAdapter<T, U>(private val function: (T, U) -> Unit) : BiConsumer<T, U> {
  override fun accept(t: T, u: U) {
    function(t, u)
  }
}
