/*
 * Samples one channel of a keyframe animation. localTime turns a NIMotionTime into local time from
 * page time or a timeline percentage, shifted by startTime and scaled by playbackRate. valueAt
 * maps that through delay, iterations and direction to a progress, eases it, and interpolate
 * blends the surrounding keyframe pair. runsAfter uses the same local time to tell whether a
 * page-time animation is still active.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class NIMotionAnimation(
    val channel: NIMotionChannel,
    private val keyframes: List<NIMotionKeyframe>,
    private val easing: NIEasing,
    private val delay: Double,
    private val duration: Double,
    private val iterations: Double,
    private val iterationStart: Double,
    private val direction: String,
    private val startTime: Double,
    private val playbackRate: Double,
    val sampledTime: Double,
    val timeline: NIMotionTimeline? = null,
) {
    /**
     * Infinite iterations leave the active interval unbounded; otherwise 2 iterations of 300 give
     * 600.
     */
    private val activeDuration = if (iterations.isInfinite()) Double.POSITIVE_INFINITY else iterations * duration

    /**
     * Maps runtime time to the animation's local time. Timeline-driven animations fall back to
     * [sampledTime] when the timeline's percentage is unknown.
     */
    fun localTime(time: NIMotionTime): Double {
        val source = if (timeline == null) time.page else time.percentOf(timeline) ?: return sampledTime
        return (source - startTime) * playbackRate
    }

    /** Timeline animations never count; others run until their active interval is over. */
    fun runsAfter(time: NIMotionTime): Boolean {
        if (timeline != null) return false
        val local = localTime(time)
        return if (playbackRate > 0.0) local < delay + activeDuration else local > 0.0
    }

    fun valueAt(localTime: Double): DoubleArray {
        // Times before the delay hold the start, and times past the end hold the final value.
        val activeTime = min(max(localTime - delay, 0.0), activeDuration)
        val scaledTime = if (duration > 0.0) activeTime / duration else 0.0
        val overall = iterationStart + scaledTime
        var progress = if (overall.isInfinite()) iterationStart % 1.0 else overall % 1.0
        // At the exact end the remainder wraps to 0, so 1.0 is forced to keep the last frame: 2
        // iterations give overall 2.0, progress 1.0, iteration 1.
        if (progress == 0.0 && activeTime > 0.0 && activeTime == activeDuration && iterations != 0.0) {
            progress = 1.0
        }
        val complete = progress == 1.0
        var iteration = floor(overall)
        if (complete) iteration -= 1.0
        val reverse = when (direction) {
            "reverse" -> true
            "alternate" -> iteration % 2.0 != 0.0
            "alternate-reverse" -> iteration % 2.0 == 0.0
            else -> false
        }
        val iterationProgress = if (reverse) 1.0 - progress else progress
        return interpolate(easing.apply(iterationProgress))
    }

    private fun interpolate(progress: Double): DoubleArray {
        val last = keyframes.lastIndex
        var low = 0
        // Steps back past keyframes sharing the final offset, so offsets 0, 1, 1 use segment 0 to
        // 1.
        if (progress >= 1.0) {
            low = last - 1
            while (low > 0 && keyframes[low].offset == keyframes[last].offset) low--
        } else if (progress > 0.0) {
            while (low < last - 1 && progress >= keyframes[low + 1].offset) low++
        }
        val from = keyframes[low]
        val to = keyframes[low + 1]
        val range = to.offset - from.offset
        // A zero-width segment from duplicate offsets uses keyframe progress 1.0.
        val keyframeProgress = if (range > 0.0) (progress - from.offset) / range else 1.0
        val eased = from.easing.apply(keyframeProgress)
        return DoubleArray(from.value.size) { index ->
            lerp(from.value[index], to.value[index], eased)
        }
    }

}
