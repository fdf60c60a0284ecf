package com.zenlaza

import android.net.Uri
import android.webkit.WebResourceRequest
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object Utils {

  /**
   * url, path, fragment and query are percent-decoded, so an encoded %26 or %3F here looks the
   * same as a real separator.
   */
  fun buildEventData(request: WebResourceRequest, requestId: String): WritableMap {
    val uri = request.url

    // decode the URI
    val url = Uri.decode(uri.toString())

    // lowercased scheme, empty when missing
    val scheme = uri.scheme.orEmpty().lowercase()

    // ensure host is not null
    val host = uri.host.orEmpty().lowercase()

    // The URI path; the getter has already decoded it
    val path = uri.path.orEmpty()

    // The URI fragment; the getter has already decoded it
    val fragment = uri.fragment.orEmpty()

    // The URI query; the getter has already decoded it
    val query = uri.query.orEmpty()

    // Get the resource type from the Sec-Fetch-Dest header
    val resourceType = request.requestHeaders.entries
      .firstOrNull { it.key.equals("Sec-Fetch-Dest", ignoreCase = true) }
      ?.value
      ?.lowercase()
      .orEmpty()
      .let { secFetchDest ->
        when (secFetchDest) {
          "audio", "track", "video" -> "media"
          "font" -> "font"
          "image" -> "image"
          "object", "embed" -> "object"
          "style" -> "stylesheet"
          "websocket" -> "websocket"
          "script", "serviceworker", "worker", "sharedworker" -> "script"
          "report" -> "csp_report"
          "document" -> "main_frame"
          "iframe", "frame" -> "sub_frame"
          "empty" -> "xmlhttprequest"
          // default
          else -> "other"
        }
      }

    // Create a map with the event data
    return Arguments.createMap().apply {
      putString("url", url)
      putString("scheme", scheme)
      putString("host", host)
      putString("path", path)
      putString("fragment", fragment)
      // Uppercased so "get" and "GET" compare equal on the JavaScript side.
      putString("method", request.method.uppercase())
      putString("requestId", requestId)
      putString("query", query)
      putBoolean("isForMainFrame", request.isForMainFrame)
      // A missing Sec-Fetch-Dest header gives an empty string and so "other"; the value "empty",
      // which fetch and XHR requests send, maps to "xmlhttprequest".
      putString("resourceType", resourceType)
    }
  }
}
