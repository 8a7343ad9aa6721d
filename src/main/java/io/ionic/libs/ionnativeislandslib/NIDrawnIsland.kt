package io.ionic.libs.ionnativeislandslib

/**
 * One island's on-screen geometry: the drawn box in the WebView's coordinates
 * plus the plane map from an untransformed content-local point onto it, so hit
 * testing inverts exactly the matrix that was drawn.
 *
 * [width]/[height]/[radii] are the content rect the pixels render, in
 * content-local coordinates.
 */
class NIDrawnIsland(
    val box: NIViewRect,
    val matrix: NIPlaneMap,
    val width: Float,
    val height: Float,
    val radii: NICornerRadii,
) {
    /**
     * Whether the point `(x, y)` (WebView coordinates) falls onto this island:
     * mapped back through the inverted plane map, it must lie inside the
     * rounded content rect. A matrix that cannot be inverted covers nothing.
     */
    fun covers(
        x: Float,
        y: Float,
    ): Boolean {
        val inverse = matrix.inverted() ?: return false
        // The plane map works from the box's top-left corner, so the point is shifted into the
        // box's frame before inverting.
        val localX = x - box.left
        val localY = y - box.top
        // Undo the plane map: the drawn pixel maps back to the content-local
        // point, in the untransformed content rect's own frame.
        val expandedX = inverse.mapX(localX, localY)
        val expandedY = inverse.mapY(localX, localY)
        // The test uses the untransformed content size and radii at the origin, not [box], which
        // holds the drawn bounds.
        val drawn = NIViewRect(0f, 0f, width, height, radii)
        return drawn.contains(expandedX, expandedY)
    }
}
