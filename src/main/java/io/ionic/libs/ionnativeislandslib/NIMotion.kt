package io.ionic.libs.ionnativeislandslib

/**
 * Motion a single overlay follows: a translation (plus an optional drag offset), an optional
 * scale and an optional opacity, each relative to the value sampled in the layout.
 */
class NIMotion(private val animations: List<NIMotionAnimation>, private val drag: NIMotionDrag? = null) {
    /**
     * Only the first animation for each channel drives a value. Later ones on the same channel
     * still count in followsScroll and runsAfter.
     */
    private val translation: Measured? = animations.firstOrNull { it.channel == NIMotionChannel.TRANSLATE }?.let(::Measured)
    private val fade: Measured? = animations.firstOrNull { it.channel == NIMotionChannel.OPACITY }?.let(::Measured)
    private val scaling: Measured? = animations.firstOrNull { it.channel == NIMotionChannel.SCALE }?.let(::Measured)

    val scales: Boolean get() = scaling != null

    /** True when any animation is driven by [scroller]'s scroll timeline. */
    fun followsScroll(scroller: String): Boolean =
        animations.any { it.timeline?.scroller == scroller }

    /** True when a drag contributes to this overlay's translation. */
    val dragged: Boolean get() = drag != null

    /** Composite translation for [time] (translate delta plus active drag), in CSS px. */
    fun offset(time: NIMotionTime): Pair<Double, Double> {
        // Drag applies only when the time carries a touch and this motion has a drag. Otherwise it
        // adds zero.
        val (dragX, dragY) = time.touch?.let { drag?.offset(it) } ?: (0.0 to 0.0)
        // With no translate channel the drag offset is the whole translation.
        val motion = translation ?: return dragX to dragY
        val t = motion.at(time)
        // This is the delta from the layout-sampled value. For example, sampled x 10, current x 25
        // and drag 5 give 20.
        return t[0] - motion.inLayout[0] + dragX to t[1] - motion.inLayout[1] + dragY
    }

    /** Resize scale for [time]; `1.0`,`1.0` when this curve has no scale channel. */
    fun scale(time: NIMotionTime): Pair<Double, Double> {
        val motion = scaling ?: return 1.0 to 1.0
        val base = motion.inLayout
        // A zero or negative sampled size would divide by zero or flip the sign.
        if (base[0] <= 0.0 || base[1] <= 0.0) return 1.0 to 1.0 // degenerate base → identity
        val s = motion.at(time)
        // For example, a base width of 200 that animates to 100 gives a scale of 0.5.
        return s[0] / base[0] to s[1] / base[1]
    }

    /** Opacity 0–1 for [time], or null when this curve has no opacity channel. */
    fun opacity(time: NIMotionTime): Double? {
        val motion = fade ?: return null
        // An easing curve can overshoot, so opacity is clamped to 0–1.
        return motion.at(time)[0].coerceIn(0.0, 1.0)
    }

    /** True when any time-driven animation is still running at [time]. */
    fun runsAfter(time: NIMotionTime): Boolean = animations.any { it.runsAfter(time) }

    private class Measured(val animation: NIMotionAnimation) {
        /**
         * The layout value is computed once, at the sampled time, and serves as the base for every
         * delta.
         */
        val inLayout: DoubleArray = animation.valueAt(animation.sampledTime)
        fun at(time: NIMotionTime): DoubleArray = animation.valueAt(animation.localTime(time))
    }
}

/**
 * Not clamped: lerp(2, 6, 0.5) is 4; amounts past 1 overshoot.
 */
internal fun lerp(from: Double, to: Double, amount: Double): Double = from + (to - from) * amount
