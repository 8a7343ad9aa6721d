package io.ionic.libs.ionnativeislandslib

/**
 * Maps native nanosecond timestamps onto the page's millisecond clock. The offset between the two
 * clocks is estimated as the smallest one seen over paired readings of the same instant.
 */
class NIPageClock {
    private var offsetMs: Double = Double.POSITIVE_INFINITY // infinity marks "no sample yet"

    /**
     * Fold one pair of readings of the same instant into the estimate, keeping the lowest offset
     * seen. Non-finite page times are ignored.
     */
    @Synchronized
    fun sample(pageMs: Double, nativeNanos: Long) {
        // A NaN would stick through minOf and keep pageTime null until clear; negative infinity
        // would stick as well.
        if (!pageMs.isFinite()) return
        // Native nanos 5,000,000,000 against page time 1,200 ms give an offset of 3,800 ms.
        val offset = nativeNanos / 1_000_000.0 - pageMs
        offsetMs = minOf(this.offsetMs, offset)
    }

    /** The page time at [nativeNanos], or null before any sample. */
    @Synchronized
    fun pageTime(nativeNanos: Long): Double? =
        offsetMs.takeIf { it.isFinite() }?.let { nativeNanos / 1_000_000.0 - it }

    /** Forget every sample. */
    @Synchronized
    fun clear() {
        // Infinity loses every minOf, so the next sample becomes the estimate and pageTime returns
        // null until then.
        offsetMs = Double.POSITIVE_INFINITY
    }
}
