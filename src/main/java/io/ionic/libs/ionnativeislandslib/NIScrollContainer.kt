package io.ionic.libs.ionnativeislandslib

import kotlin.math.hypot

/**
 * A scrollable region of the rendered page. It holds its viewport, the size of its content and its
 * scroll offsets along both axes. The drawn offsets are [offsetX]/[offsetY] mapped through [linear]
 * (see [drawnOffsetX]/[drawnOffsetY]).
 *
 * @property scrollPath ids of the scroll containers along this container's scroll path.
 * @property coordinateSpace the plane the offsets and content extents are measured in.
 * @property motionOrigins origins of this container's motions.
 * @property sticky the container's sticky setup, or `null` when it has none.
 */
data class NIScrollContainer(
    val id: String,
    /** The container's visible viewport. */
    val rect: IslandRect,
    /** Total scrollable content width. */
    val contentWidth: Float,
    /** Total scrollable content height. */
    val contentHeight: Float,
    /** Current horizontal scroll offset. */
    val offsetX: Float,
    /** Current vertical scroll offset. */
    val offsetY: Float,
    val scrollPath: List<String> = emptyList(),
    val coordinateSpace: NICoordinateSpace = NICoordinateSpace.DOCUMENT,
    val motionPath: List<String> = emptyList(),
    val motionOrigins: List<Pair<Float, Float>> = emptyList(),
    val linear: NIPlaneMap = NIPlaneMap.IDENTITY,
    val sticky: NISticky? = null,
) {
    /**
     * Computed on each read, never stored. mapX takes both offsets, so when [linear] mixes axes a
     * change in offsetY alone can move the drawn X.
     */
    val drawnOffsetX: Float get() = linear.mapX(offsetX, offsetY)
    /**
     * The scroll ranges below go negative when the content is smaller than the viewport.
     * NIScrollFollow clamps them at zero.
     */
    val drawnOffsetY: Float get() = linear.mapY(offsetX, offsetY)
    /** Content width minus the viewport width scaled into content units by [linear]. */
    val scrollRangeX: Float get() =
        contentWidth - rect.width / hypot(linear.a, linear.b)
    /** Content height minus the viewport height scaled into content units by [linear]. */
    val scrollRangeY: Float get() =
        contentHeight - rect.height / hypot(linear.c, linear.d)
}
