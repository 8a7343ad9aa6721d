package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

/**
 * Per-corner radii — one uniform value, or a value per corner.
 */
data class NICornerRadii(
    val topLeft: Float,
    val topRight: Float,
    val bottomRight: Float,
    val bottomLeft: Float,
) {
    constructor(radius: Float) : this(radius, radius, radius, radius)

    /** No corner is rounded — a plain square rect. */
    val isSquare: Boolean
        get() = topLeft <= 0f && topRight <= 0f && bottomRight <= 0f && bottomLeft <= 0f

    operator fun times(factor: Float): NICornerRadii =
        NICornerRadii(
            topLeft = topLeft * factor,
            topRight = topRight * factor,
            bottomRight = bottomRight * factor,
            bottomLeft = bottomLeft * factor,
        )

    /**
     * The radii fitted to a `width × height` box: negative radii clamp to
     * zero, and when two adjacent corners' radii sum past a side, every
     * radius scales down by the same factor so adjacent arcs meet.
     */
    fun fitted(
        width: Float,
        height: Float,
    ): NICornerRadii {
        // Negative radii are clamped first, so they cannot shrink a side's sum and hide an
        // overflow on that side.
        val r =
            NICornerRadii(
                topLeft.coerceAtLeast(0f), topRight.coerceAtLeast(0f),
                bottomRight.coerceAtLeast(0f), bottomLeft.coerceAtLeast(0f),
            )
        // A zero sum gives 1, so there is never a division by zero. A negative side counts as 0,
        // which collapses every radius to 0.
        fun fit(
            sum: Float,
            side: Float,
        ): Float = if (sum > 0f) side.coerceAtLeast(0f) / sum else 1f
        // Taking the minimum over all four sides makes every side fit at once, and the cap at 1
        // means radii never grow. For example, width 100 with topLeft 80 and topRight 40 gives 100
        // / 120 ≈ 0.83.
        val factor =
            minOf(
                1f,
                fit(r.topLeft + r.topRight, width),
                fit(r.bottomLeft + r.bottomRight, width),
                fit(r.topLeft + r.bottomLeft, height),
                fit(r.topRight + r.bottomRight, height),
            )
        return r * factor
    }

    /**
     * The radius for a shape clipped to one radius — the uniform value, `0`
     * when no corner is rounded, or `null` for distinct per-corner radii that
     * no single radius can express.
     */
    fun sharedRadius(): Float? {
        // Square corners are ignored, so three corners at 8 and one at 0 share 8 and do not give
        // null. Values within 0.01 of the first count as equal.
        val rounded = listOf(topLeft, topRight, bottomRight, bottomLeft).filter { it > 0f }
        val first = rounded.firstOrNull() ?: return 0f
        return if (rounded.all { abs(it - first) < 0.01f }) first else null
    }

    /**
     * The eight-value `[x0,y0, …]` corner-radius list of a rounded-rect path
     * in clockwise order from the top-left corner, each corner's value on
     * both its axes.
     */
    fun pathRadii(): FloatArray =
        floatArrayOf(
            topLeft,
            topLeft,
            topRight,
            topRight,
            bottomRight,
            bottomRight,
            bottomLeft,
            bottomLeft,
        )

    /**
     * Whether `(x, y)` lies inside — or on — the corner arcs of the box
     * `left…right × top…bottom` rounded with these radii, fitted to the box.
     * Only the corner regions are tested; the box edges themselves are not.
     */
    fun contains(
        x: Float,
        y: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean {
        // The radii are fitted to this box, so oversized radii cannot make neighbouring arcs
        // overlap and reject points along an edge.
        val r = fitted(right - left, bottom - top)
        fun insideCorner(
            r2: Float,
            cx: Float,
            cy: Float,
            sx: Float,
            sy: Float,
        ): Boolean =
            r2 <= 0f || (x - cx) * sx <= 0f || (y - cy) * sy <= 0f
                || (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r2 * r2
        // Each arc's centre sits r in from both edges. sx and sy point outward from that corner,
        // so a point on the inner side of the centre on either axis passes without the distance
        // test.
        return insideCorner(r.topLeft, left + r.topLeft, top + r.topLeft, -1f, -1f) &&
            insideCorner(r.topRight, right - r.topRight, top + r.topRight, 1f, -1f) &&
            insideCorner(r.bottomRight, right - r.bottomRight, bottom - r.bottomRight, 1f, 1f) &&
            insideCorner(r.bottomLeft, left + r.bottomLeft, bottom - r.bottomLeft, -1f, 1f)
    }

    companion object {
        val SQUARE = NICornerRadii(0f)
    }
}
