/*
 * Replaces the browser side of the WebView for tests. The two shadows record each web message
 * listener the library installs, keyed by name with its origins, along with the WebView it went
 * on. `post` later calls a recorded listener as if the page had sent a message and collects the
 * text replies, so listeners must be installed first.
 */
package io.ionic.libs.ionnativeislandslib

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the browser behind the WebView, which Robolectric does not have: Robolectric shadows of
 * `WebViewFeature.isFeatureSupported` and `WebViewCompat.addWebMessageListener` that keep the listeners
 * the library installs, so a test can post the page's messages to them. Use with
 * `@Config(shadows = [StandInBrowser.Feature::class, StandInBrowser.Compat::class], instrumentedPackages = ["androidx.webkit"])`.
 */
object StandInBrowser {
    /** Whether this browser has web message listeners. */
    var supported = true
    /**
     * Installing under a name that is already present replaces the earlier listener; `post` never
     * checks the stored origins.
     */
    val listeners = HashMap<String, Pair<Set<String>, WebViewCompat.WebMessageListener>>()
    private var webView: WebView? = null

    /** Posts [data] from the page to the listener [name]; returns what the library replied. */
    fun post(name: String, data: String, mainFrame: Boolean = true): List<String> {
        val replies = mutableListOf<String>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) { replies += message }
            // Binary replies are dropped, so only text replies come back.
            override fun postMessage(arrayBuffer: ByteArray) {}
        }
        // An unknown [name] throws NoSuchElementException.
        val (_, listener) = listeners.getValue(name)
        // Every message comes from the same fixed origin; only the frame flag varies.
        listener.onPostMessage(webView!!, WebMessageCompat(data), Uri.parse("https://localhost"), mainFrame, proxy)
        return replies
    }

    @Implements(WebViewFeature::class)
    class Feature {
        companion object {
            @JvmStatic
            @Implementation
            fun isFeatureSupported(feature: String): Boolean = supported && feature == WebViewFeature.WEB_MESSAGE_LISTENER
        }
    }

    @Implements(WebViewCompat::class)
    class Compat {
        companion object {
            @JvmStatic
            @Implementation
            fun addWebMessageListener(webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
                listeners[name] = origins to listener
                StandInBrowser.webView = webView
            }
        }
    }
}
