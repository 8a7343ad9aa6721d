package io.ionic.libs.ionnativeislandslib

/**
 * A sticky constraint: [natural] is the unstuck rectangle, [bounds] the rectangle it may move within,
 * and the insets are distances kept from the view's edges.
 *
 * [within] is an enclosing sticky whose offset stacks under this one.
 */
data class NISticky(
    val scroller: String?,
    val natural: IslandRect,
    val bounds: IslandRect,
    val top: Float? = null,
    val right: Float? = null,
    val bottom: Float? = null,
    val left: Float? = null,
    val within: NISticky? = null,
) {

    /**
     * Returns the offset that keeps this sticky in place within [view], including enclosing stickies' offsets.
     */
    fun offset(view: IslandRect): Pair<Float, Float> {
        // The outer offset shifts both natural and bounds first, so this axis math sees the moved
        // positions. It is then added back so the offsets stack.
        val outer = within?.offset(view) ?: (0f to 0f)
        return axis(natural.x + outer.first, natural.width, bounds.x + outer.first, bounds.width,
            view.x, view.width, left, right) + outer.first to
            axis(natural.y + outer.second, natural.height, bounds.y + outer.second, bounds.height,
                view.y, view.height, top, bottom) + outer.second
    }

    /** Pushes to honour the leading inset, or else pulls to honour the trailing one, without leaving the bounds. */
    private fun axis(
        start: Float, size: Float,
        boundsStart: Float, boundsSize: Float,
        viewStart: Float, viewSize: Float,
        leading: Float?, trailing: Float?,
    ): Float {
        // The push is capped by the room left before the bounds end, and never goes below 0. For
        // example, with leading 10, viewStart 0 and start -30, the push is 40. With bounds ending
        // at 200 and size 50, the room is 180, so 40 stands.
        if (leading != null) (leading + viewStart - start)
            .takeIf { it > 0f }
            ?.let { return minOf(it, maxOf(0f, boundsStart + boundsSize - start - size)) }
        // Only reached when the leading inset needs no push. The pull stops at the bounds start.
        if (trailing != null) (viewStart + viewSize - trailing - (start + size))
            .takeIf { it < 0f }
            ?.let { return maxOf(it, minOf(0f, boundsStart - start)) }
        return 0f
    }
}
