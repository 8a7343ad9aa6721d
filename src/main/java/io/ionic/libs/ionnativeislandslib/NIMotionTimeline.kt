package io.ionic.libs.ionnativeislandslib

/**
 * The scroller a motion's timeline tracks, with the bounds its percent resolves against.
 *
 *  - `scroller` — `data-ionic-scroll` id.
 *  - `vertical` — true when the timeline tracks the vertical axis.
 *  - `start`    — offset the timeline starts at.
 *  - `end`      — offset the timeline ends at (Android pixels).
 */
class NIMotionTimeline internal constructor(
    val scroller: String?,
    val vertical: Boolean,
    val start: Double,
    val end: Double,
) {
    /** The timeline percent (0–100) an `offset` lands on. */
    fun percentAt(offset: Double): Double = ((offset - start) / (end - start)) * 100.0
}
