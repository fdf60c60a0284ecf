/*
 * Passes the first two arguments, cast to String and Boolean, to WebViewArchive.allowCapture.
 * Arguments of other types make the cast throw.
 */
package expo.modules.toonswitchvision

import com.daldatia.images.WebViewArchive

import kotlin.jvm.functions.Function1

internal class WebViewAllowCaptureFunction : Function1<Array<Any?>, Unit> {
  override fun invoke(arguments: Array<Any?>) {
    WebViewArchive.allowCapture(arguments[0] as String, arguments[1] as Boolean)
  }
}
