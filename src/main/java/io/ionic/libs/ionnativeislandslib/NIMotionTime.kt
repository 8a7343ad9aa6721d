package io.ionic.libs.ionnativeislandslib

/**
 * When a captured motion's timeline point rides.
 *
 *  - `page`  — absolute Android-pixel offset between the source and destination grids.
 *  - `touch` — (x, y) pair when the touch sits inside the animated aggregate.
 */
class NIMotionTime internal constructor(
    val page: Double,
    val touch: Pair<Double, Double>? = null,
    private val scrollOffset: (NIMotionTimeline) -> Double? = { null },
) {
    /**
     * Scroll offset (Android pixels) imprinted at capture, resolved to a percent against `timeline`;
     * null when absent.
     */
    fun percentOf(timeline: NIMotionTimeline): Double? = scrollOffset(timeline)?.let(timeline::percentAt)
}
