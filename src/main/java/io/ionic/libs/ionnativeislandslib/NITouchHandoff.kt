/*
 * Decides, from a drag's offset since the down, whether a touch should leave an island for the
 * page.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

internal object NITouchHandoff {
    fun shouldHandOff(
        dx: Float,
        dy: Float,
        slop: Float,
        scrollsX: Boolean,
        scrollsY: Boolean,
    ): Boolean {
        val ax = abs(dx)
        val ay = abs(dy)
        // Ties go to the vertical axis, so dx 5, dy 12, slop 8 returns scrollsY; a move within
        // slop on both axes never returns true.
        if (ay > slop && ay >= ax) return scrollsY
        if (ax > slop && ax > ay) return scrollsX
        return false
    }

    fun leavesEdge(dx: Float, dy: Float, slop: Float, acrossX: Boolean, acrossY: Boolean): Boolean {
        val ax = abs(dx)
        val ay = abs(dy)
        return (acrossX && ax > slop && ax >= ay) || (acrossY && ay > slop && ay >= ax)
    }
}
