/*
 * Resolves the given promise with null when run and does no other work.
 */
package expo.modules.toonswitchvision

import expo.modules.kotlin.Promise

internal class ResolveNullTask(private val promise: Promise) : Runnable {
  override fun run() {
    promise.resolve(null)
  }
}
