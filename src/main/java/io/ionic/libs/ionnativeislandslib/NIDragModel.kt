package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.hypot

/**
 * The drag-follow decision for one scroller. Past the touch slop, a movement
 * along the scroll axis that can still scroll starts the drag; every sample
 * is recorded as a driven offset, and the scroller's `check` replies confirm
 * or end the drag against that trail.
 */
class NIDragModel(
    val scrollerId: String,
    val vertical: Boolean,
    private val downX: Float,
    private val downY: Float,
    private val base: Float,
    private val end: Float,
    private val scale: Float,
    private val slop: Float,
    downAtMs: Double,
) {
    private enum class State { PENDING, STARTING, DRIVING, OFF }

    private var state = State.PENDING
    private var slopTaken = 0f

    /** The offsets this drag has driven, starting from the base at touch-down. */
    private val driven = NIDrivenOffsets(downAtMs, base)

    /** The most recently driven offset. */
    val offset: Float get() = driven.last

    /** Whether a confirmed drag is in progress. */
    val driving: Boolean get() = state == State.DRIVING

    /** Whether the drag is taken at all (starting or driving). */
    val started: Boolean get() = state == State.STARTING || state == State.DRIVING

    /**
     * Digest a move sample; returns the offset to drive, or `null` when
     * nothing is driven (drag off, still within the slop, or not yet
     * confirmed). Ends the drag for good when the movement runs across the
     * scroll axis or past the end of the scroll range.
     */
    fun move(
        x: Float,
        y: Float,
        atMs: Double,
    ): Float? {
        if (state == State.OFF) return null
        val dx = x - downX
        val dy = y - downY
        val along = if (vertical) dy else dx
        if (state == State.PENDING) {
            val dist = hypot(dx, dy)
            if (dist <= slop) return null
            val across = if (vertical) dx else dy
            // The offset falls as `along` grows, so moving in the negative direction scrolls
            // toward `end`. The drag is refused when the scroller is already within 0.5 of the
            // limit it would move toward.
            val atEnd = if (along < 0f) base >= end - END_EPSILON else base <= END_EPSILON
            if (abs(across) > abs(along) || atEnd) {
                state = State.OFF // cross-axis or past the end; the drag is not resumed
                return null
            }
            // This is the part of the slop that lies along the axis, so the drag starts from
            // `base` at the slop edge instead of jumping. For example, slop 10, along -12 and
            // across 5 give dist 13 and slopTaken ≈ -9.2.
            slopTaken = slop * along / dist
            state = State.STARTING
        }
        // The offset is clamped to 0…end, which assumes end ≥ 0, because coerceIn throws when the
        // range is empty.
        val p = (base - (along - slopTaken) / scale).coerceIn(0f, end)
        driven.add(atMs, p)
        // STARTING is speculative: nothing is returned until a check confirms the drag.
        return if (driving) p else null
    }

    /**
     * Verdict for one `check` reply: whether its shown offset lies on the
     * trail this drag drove. `atMs` is the reply's time; `true` keeps the
     * drag, `false` ends it for good.
     */
    fun check(
        seen: Float,
        atMs: Double,
    ): Boolean {
        if (!started) return true
        if (state == State.STARTING && abs(seen - base) <= END_EPSILON) return true // the scroller has not moved yet
        val confirmed = driven.fits(seen, atMs)
        // A miss is final, because no path leads out of OFF. A hit keeps DRIVING, so later moves
        // return offsets.
        state = if (confirmed) State.DRIVING else State.OFF
        return confirmed
    }

    /** Forget this drag — the gesture ended. */
    fun stop() {
        state = State.OFF
    }

    private companion object {
        const val END_EPSILON = 0.5f
    }
}
