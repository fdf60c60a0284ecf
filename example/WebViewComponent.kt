// The app's WebView component, as far as it calls into this project: it starts a page's document
// in WebViewArchive and LocalImageStore, follows navigations, intercepts requests (the event it
// sends, and registered local images it serves) and closes the document when the page goes.
package example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.daldatia.images.LocalImageStore
import com.daldatia.images.WebViewArchive
import com.facebook.react.bridge.WritableMap
import com.zenlaza.Utils
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import pagemodel.PageModel
import pagemodel.PageWebView

class WebViewComponent(activity: Activity, val scope: String, val page: PageModel) {
  val view = PageWebView(activity, page).also { activity.setContentView(it) }

  init {
    // The page shows (is attached and laid out) before the app calls on it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    WebViewArchive.begin(scope, page.url, view)
    LocalImageStore.begin(scope, page.url)
  }

  fun navigate(url: String) {
    page.url = url
    WebViewArchive.history(scope, url, view)
    LocalImageStore.begin(scope, url, keepExisting = true)
  }

  fun intercept(url: String, headers: Map<String, String>, requestId: String): Pair<WritableMap, LocalImageStore.Resource?> {
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)

      override fun isForMainFrame() = false

      override fun isRedirect() = false

      override fun hasGesture() = false

      override fun getMethod() = "GET"

      override fun getRequestHeaders() = headers
    }
    return Utils.buildEventData(request, requestId) to LocalImageStore.resolve(scope, url)
  }

  fun close() {
    WebViewArchive.close(scope)
    LocalImageStore.close(scope)
  }
}
