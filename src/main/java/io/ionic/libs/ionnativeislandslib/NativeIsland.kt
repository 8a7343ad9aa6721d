package io.ionic.libs.ionnativeislandslib

import android.view.View

/**
 * A single native overlay instance.
 */
interface NativeIsland {
    /** The Android [View] to overlay on the WebView. */
    val view: View

    /**
     * Called once with the initial properties. Does nothing by default.
     */
    fun create(properties: Map<String, Any?>) {}

    /**
     * Called whenever the properties change. Does nothing by default.
     */
    fun update(properties: Map<String, Any?>) {}

    /**
     * These are lifecycle hooks that do nothing by default, so an island overrides only the ones
     * it needs.
     */
    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    /**
     * Tells the island whether it is currently visible in the viewport.
     */
    fun setViewportVisible(visible: Boolean) {}
}
