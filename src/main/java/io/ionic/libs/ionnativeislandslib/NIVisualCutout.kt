package io.ionic.libs.ionnativeislandslib

/**
 * A rounded-rectangle cutout in local coordinates, with optional nested [clips].
 */
data class NIVisualCutout(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val cornerRadii: NICornerRadii,
    val clips: List<NIVisualCutout> = emptyList(),
) {
    /** Whether this cutout, rounded corners included, fully covers a [width] x [height] box at the origin. */
    fun containsBox(width: Float, height: Float): Boolean {
        // Touching an edge exactly still counts as covering, so only strict overshoot into the box
        // fails.
        if (left > 0f || top > 0f || right < width || bottom < height) return false
        // A rounded corner fails only when its radius reaches inside the box on both axes. With
        // left = -10, top = 0 and radius 8, left + 8 = -2, so the curve stays outside the box.
        if (cornerRadii.topLeft > 0f &&
            left + cornerRadii.topLeft > 0f &&
            top + cornerRadii.topLeft > 0f
        ) {
            return false
        }
        if (cornerRadii.topRight > 0f &&
            right - cornerRadii.topRight < width &&
            top + cornerRadii.topRight > 0f
        ) {
            return false
        }
        if (cornerRadii.bottomRight > 0f &&
            right - cornerRadii.bottomRight < width &&
            bottom - cornerRadii.bottomRight < height
        ) {
            return false
        }
        if (cornerRadii.bottomLeft > 0f &&
            left + cornerRadii.bottomLeft > 0f &&
            bottom - cornerRadii.bottomLeft < height
        ) {
            return false
        }
        return true
    }
}
