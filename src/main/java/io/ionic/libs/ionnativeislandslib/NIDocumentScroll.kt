package io.ionic.libs.ionnativeislandslib

/**
 * The document scroll offset to show: an axis whose known scroll range is
 * not positive reports 0. Until the first range is known, or while zoomed,
 * the raw WebView scroll is reported.
 */
class NIDocumentScroll {
    private var range: NIDocumentScrollRange? = null

    fun update(next: NIDocumentScrollRange?) {
        range = next
    }

    fun shown(
        webScrollX: Int,
        webScrollY: Int,
        zoomed: Boolean,
    ): Pair<Float, Float> {
        val r = range ?: return Pair(webScrollX.toFloat(), webScrollY.toFloat())
        if (zoomed) return Pair(webScrollX.toFloat(), webScrollY.toFloat())
        // A known range of exactly 0 on an axis pins that axis to 0, even when the WebView reports
        // a scroll on it.
        return Pair(
            if (r.x > 0f) webScrollX.toFloat() else 0f,
            if (r.y > 0f) webScrollY.toFloat() else 0f,
        )
    }
}
