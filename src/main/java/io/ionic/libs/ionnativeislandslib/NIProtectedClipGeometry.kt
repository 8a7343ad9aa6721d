package io.ionic.libs.ionnativeislandslib

/**
 * The rectangle of a body left visible by a square viewport and square scrollports once the
 * cutouts are taken away, or null when a corner rule is not square or the result is not a single
 * rectangle.
 */
internal object NIProtectedClipGeometry {
    private fun intersect(a: NIViewRect, b: NIVisualCutout): NIViewRect? {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        // Rectangles that only touch, or do not overlap, give null.
        return if (left < right && top < bottom) NIViewRect(left, top, right, bottom) else null
    }

    fun visibleRect(
        width: Int,
        height: Int,
        viewport: NIVisualCutout,
        scrollports: List<NIVisualCutout>,
        cutouts: List<NIVisualCutout>,
    ): NIViewRect? {
        // Rounded corners cannot leave a plain rectangle, so the result is null, meaning "not a
        // rectangle".
        if (!viewport.cornerRadii.isSquare) return null
        // A body outside the viewport gives an empty rectangle, not null: nothing is visible, yet
        // the answer is still a rectangle.
        var visible = intersect(NIViewRect(0f, 0f, width.toFloat(), height.toFloat()), viewport)
            ?: return NIViewRect(0f, 0f, 0f, 0f)
        for (clip in scrollports) {
            if (!clip.cornerRadii.isSquare) return null
            visible = intersect(visible, clip) ?: return NIViewRect(0f, 0f, 0f, 0f)
        }
        for (cutout in cutouts) {
            // Narrow the cutout by its own clips, then trim the visible rect by it. Only a cutout
            // spanning a whole side of the visible rect leaves a rectangle behind.
            var covered: NIViewRect? = NIViewRect(cutout.left, cutout.top, cutout.right, cutout.bottom)
            // Once a clip leaves nothing, covered stays null and the cutout is skipped.
            for (clip in cutout.clips) covered = covered?.let { intersect(it, clip) }
            val hole = covered ?: continue
            // The hole is compared as a square rectangle. A hole that misses the visible rect
            // removes nothing.
            val removed = intersect(
                visible,
                NIVisualCutout(hole.left, hole.top, hole.right, hole.bottom, NICornerRadii.SQUARE),
            ) ?: continue
            // With visible 0,0,100,100, a cutout 0,0,100,30 moves top to 30. A cutout 20,20,40,40
            // matches no branch and gives null. A hole covering everything leaves zero height.
            when {
                removed.left <= visible.left && removed.right >= visible.right &&
                    removed.top <= visible.top -> visible = visible.copy(top = removed.bottom)
                removed.left <= visible.left && removed.right >= visible.right &&
                    removed.bottom >= visible.bottom -> visible = visible.copy(bottom = removed.top)
                removed.top <= visible.top && removed.bottom >= visible.bottom &&
                    removed.left <= visible.left -> visible = visible.copy(left = removed.right)
                removed.top <= visible.top && removed.bottom >= visible.bottom &&
                    removed.right >= visible.right -> visible = visible.copy(right = removed.left)
                else -> return null
            }
        }
        return visible
    }
}
