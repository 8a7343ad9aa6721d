/*
 * Pairs a rectangle with its clip rectangles, so it can be hit-tested or turned into a visual
 * cutout.
 */
package io.ionic.libs.ionnativeislandslib

internal data class NIProjectedRegion(val rect: NIViewRect, val clips: List<NIViewRect>) {
    /**
     * With an empty clips list, all() returns true, so rect alone decides.
     */
    fun covers(x: Float, y: Float): Boolean = rect.contains(x, y) && clips.all { it.contains(x, y) }
    fun asCutout(left: Float, top: Float): NIVisualCutout =
        NIVisualCutoutGeometry.localizeOne(left, top, rect).copy(clips = NIVisualCutoutGeometry.localize(left, top, clips))
}
