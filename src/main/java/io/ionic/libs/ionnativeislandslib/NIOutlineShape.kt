package io.ionic.libs.ionnativeislandslib

import kotlin.math.ceil

/**
 * Outline of an island whose corners share one radius: the [radius] plus the insets that pull
 * each edge in before the radius applies, so that square corners are not rounded by it.
 */
internal data class NIOutlineShape(
    val radius: Float,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    companion object {
        /** No radius and no insets. */
        val SQUARE = NIOutlineShape(radius = 0f, left = 0, top = 0, right = 0, bottom = 0)

        /**
         * Derive the outline from [radii], or null when the corners share no radius or when a
         * square corner would end up rounded by the outline.
         */
        fun of(radii: NICornerRadii): NIOutlineShape? {
            // Differing corner radii give no single radius, so no outline can be built.
            val radius = radii.sharedRadius() ?: return null
            if (radius == 0f) return SQUARE

            // Insets are whole pixels, rounded up so they cover the radius.
            val e = ceil(radius).toInt()

            // An edge whose two corners are both square is pulled in by the radius.
            fun push(opposite: Float, corner: Float): Int =
                if (opposite <= 0f && corner <= 0f) e else 0

            // With radius 7.2 the inset is 8: square top corners and rounded bottom corners give
            // top = 8 and zero on the other three edges.
            val shape = NIOutlineShape(
                radius = radius,
                left = push(radii.topLeft, radii.bottomLeft),
                top = push(radii.topLeft, radii.topRight),
                right = push(radii.topRight, radii.bottomRight),
                bottom = push(radii.bottomLeft, radii.bottomRight),
            )
            // Every corner must be rounded itself or lie on an edge that is pulled in; otherwise
            // the outline would round a square corner.
            fun hidden(corner: Float, horizontal: Int, vertical: Int): Boolean =
                corner > 0f || horizontal > 0 || vertical > 0
            // With only the top-left corner square, the left and top edges are both 0, so that
            // corner stays exposed and the result is null.
            val complete = hidden(radii.topLeft, shape.left, shape.top) &&
                hidden(radii.topRight, shape.right, shape.top) &&
                hidden(radii.bottomRight, shape.right, shape.bottom) &&
                hidden(radii.bottomLeft, shape.left, shape.bottom)
            return shape.takeIf { complete }
        }
    }
}
