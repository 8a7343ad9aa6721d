/*
 * Converts view rectangles into cutouts relative to a given origin, keeping corner radii and
 * leaving clips empty.
 */
package io.ionic.libs.ionnativeislandslib

object NIVisualCutoutGeometry {
    /**
     * For example, left 10 and a rectangle spanning 30 to 50 gives 20 to 40.
     */
    fun localizeOne(left: Float, top: Float, cutout: NIViewRect) = NIVisualCutout(
        cutout.left - left,
        cutout.top - top,
        cutout.right - left,
        cutout.bottom - top,
        cutout.cornerRadii,
    )

    fun localize(left: Float, top: Float, cutouts: List<NIViewRect>): List<NIVisualCutout> =
        cutouts.map { localizeOne(left, top, it) }
}
