package io.ionic.libs.ionnativeislandslib

import kotlin.math.max
import kotlin.math.min

/**
 * A trail of driven offsets with their times, against which a scroller's
 * `check` reply is judged: a reply fits when it lies within [TOLERANCE_CSS]
 * of the offsets driven from [SAMPLE_BEHIND_MS] before to [SAMPLE_AHEAD_MS]
 * after it was shown. Samples older than [HISTORY_MS] are pruned.
 *
 * Not thread-safe.
 */
class NIDrivenOffsets(
    atMs: Double,
    offset: Float,
) {
    /**
     * The trail starts with one sample and pruning always keeps at least one, so [last] never
     * meets an empty list.
     */
    private val driven = ArrayList<Pair<Double, Float>>().also { it.add(atMs to offset) }

    /** The most recently driven offset. */
    val last: Float get() = driven.last().second

    /** Record one driven offset, first dropping the oldest samples while the
     *  next one is already older than [HISTORY_MS], so the trail stays bounded. */
    fun add(
        atMs: Double,
        offset: Float,
    ) {
        // Index 0 is dropped only when index 1 is also stale. This keeps the newest sample older
        // than HISTORY_MS, which [fits] may need as the offset in force when a window opens.
        while (driven.size > 1 && atMs - driven[1].first > HISTORY_MS) driven.removeAt(0)
        driven.add(atMs to offset)
    }

    /** Whether a check answer shown at [atMs] lies on the trail, within
     *  [TOLERANCE_CSS]. */
    fun fits(
        seen: Float,
        atMs: Double,
    ): Boolean {
        val behind = atMs - SAMPLE_BEHIND_MS
        val ahead = atMs + SAMPLE_AHEAD_MS
        var gotMin = Float.POSITIVE_INFINITY
        var gotMax = Float.NEGATIVE_INFINITY
        for (i in driven.indices) {
            val (t, p) = driven[i]
            // From the newest sample before the window until the answer lands.
            if (t <= ahead && (i == driven.lastIndex || driven[i + 1].first >= behind)) {
                gotMin = min(gotMin, p)
                gotMax = max(gotMax, p)
            }
        }
        // No driven offset in the window: inconclusive, so confirm.
        if (gotMin > gotMax) return true
        // If the trail spans 100…110, any seen value from 98 to 112 fits.
        return seen <= gotMax + TOLERANCE_CSS && gotMin - TOLERANCE_CSS <= seen
    }

    private companion object {
        const val SAMPLE_BEHIND_MS = 34.0 // how long before a reply its offset may have been driven
        const val SAMPLE_AHEAD_MS = 8.0 // how long after a reply its offset may have been driven
        const val HISTORY_MS = 250.0 // how long driven offsets are kept
        const val TOLERANCE_CSS = 2f // how far a shown offset may stray from the trail
    }
}
