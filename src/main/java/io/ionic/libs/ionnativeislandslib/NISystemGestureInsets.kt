/*
 * Models bands along the window edges where system gestures start: whether a point lies in one,
 * which swipe axes that band covers, and how much of each band overlaps a smaller rectangle of the
 * window.
 */
package io.ionic.libs.ionnativeislandslib

internal data class NISystemGestureInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    fun contains(x: Float, y: Float, width: Float, height: Float): Boolean {
        // An empty box, or a point outside it, is never inside a band.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x >= width || y >= height) return false
        return (left > 0 && x < left) ||
            (top > 0 && y < top) ||
            (right > 0 && x >= width - right) ||
            (bottom > 0 && y >= height - bottom)
    }

    fun swipeAxes(x: Float, y: Float, width: Float, height: Float): Pair<Boolean, Boolean>? {
        if (!contains(x, y, width, height)) return null
        val axisX = (left > 0 && x < left) || (right > 0 && x >= width - right)
        val axisY = (top > 0 && y < top) || (bottom > 0 && y >= height - bottom)
        return axisX to axisY
    }

    /**
     * Example: right band 48, window width 1080 and rectangle right edge 1050 give 48 − 30 = 18; a
     * band that ends before the rectangle's edge becomes 0.
     */
    fun within(left: Float, top: Float, right: Float, bottom: Float, windowWidth: Float, windowHeight: Float): NISystemGestureInsets =
        NISystemGestureInsets(
            left = (this.left - left).coerceAtLeast(0f),
            top = (this.top - top).coerceAtLeast(0f),
            right = (this.right - (windowWidth - right)).coerceAtLeast(0f),
            bottom = (this.bottom - (windowHeight - bottom)).coerceAtLeast(0f),
        )
}
