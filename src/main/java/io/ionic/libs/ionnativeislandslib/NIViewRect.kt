/*
 * A rectangle with corner radii; a point counts as inside only within the half-open bounds and the
 * corner radii check.
 */
package io.ionic.libs.ionnativeislandslib

data class NIViewRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val cornerRadii: NICornerRadii = NICornerRadii.SQUARE,
) {
    fun contains(x: Float, y: Float): Boolean =
        !(x < left || x >= right || y < top || y >= bottom) &&
            cornerRadii.contains(x, y, left, top, right, bottom)
}
