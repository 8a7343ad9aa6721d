/*
 * Pairs a cutout region with a color and optional alpha stops.
 */
package io.ionic.libs.ionnativeislandslib

data class NITint(val region: NIVisualCutout, val color: Int, val alphaStops: List<Pair<Float, Double>>? = null)
