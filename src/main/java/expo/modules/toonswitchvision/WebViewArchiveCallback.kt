/*
 * Settles a promise from an archive result. A throwable rejects it with WEBVIEW_ARCHIVE_FAILED.
 * Otherwise the map's files become file URI strings under the same keys in a JSON string.
 */
package expo.modules.toonswitchvision

import android.net.Uri

import expo.modules.kotlin.Promise

import java.io.File

import kotlin.jvm.functions.Function2

import org.json.JSONObject

internal class WebViewArchiveCallback(private val promise: Promise) :
  Function2<Map<String, File>?, Throwable?, Unit> {
  override fun invoke(result: Map<String, File>?, throwable: Throwable?) {
    if (throwable != null) {
      promise.reject("WEBVIEW_ARCHIVE_FAILED", throwable.message, throwable)
      return
    }
    promise.resolve(JSONObject(result!!.mapValues { (_, file) -> Uri.fromFile(file).toString() }).toString())
  }
}
