package io.ionic.libs.ionnativeislandslib

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * The web-side bridge for Native Islands scroll offsets and correlated direct messages. [install] listens only on the
 * `nativeIslandsScroll_<carrier>` and `nativeIslandsDirect_<carrier>` channels; each registration fails on its own
 * without skipping the other.
 */
object NativeIslandsScrollChannel {
  @JvmStatic
  fun install(
    webView: WebView,
    carrier: String,
    allowedOrigins: Set<String>,
    receiveScrollOffsets: (String) -> Unit,
    receiveDirect: (json: String, reply: (String) -> Unit) -> Unit,
  ) {
    // Neither listener is installed then, and no error reaches the caller.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Web message listeners are not available on this WebView.
      return
    }
    // Reduce each origin to scheme://authority, keeping explicit ports; entries without a scheme or authority are skipped.
    val origins =
      HashSet<String>().apply {
        for (rule in allowedOrigins) {
          val uri = Uri.parse(rule)
          val authority = uri.authority
          if (uri.scheme != null && authority != null) {
            add("${uri.scheme}://$authority")
          }
        }
      }
    try {
      // Messages from subframes are ignored; only the main frame can report scroll offsets.
      WebViewCompat.addWebMessageListener(
        webView,
        "nativeIslandsScroll_$carrier",
        origins,
      ) { _, message, _, isMainFrame, _ ->
        if (isMainFrame) message.data?.let(receiveScrollOffsets)
      }
    } catch (_: IllegalArgumentException) {
      // An incompatible origin rule fails only this listener.
    }
    try {
      // The reply goes back through this message's proxy, so each answer reaches the sender of
      // that message.
      WebViewCompat.addWebMessageListener(
        webView,
        "nativeIslandsDirect_$carrier",
        origins,
      ) { _, message, _, isMainFrame, replyProxy ->
        if (isMainFrame) message.data?.let { receiveDirect(it, replyProxy::postMessage) }
      }
    } catch (_: IllegalArgumentException) {
      // Same isolation as scroll messages, so a failure here leaves the scroll listener installed.
    }
  }
}
