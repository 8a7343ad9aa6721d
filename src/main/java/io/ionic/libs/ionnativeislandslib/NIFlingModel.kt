package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs

/**
 * A fling of a page scroller, advanced frame by frame along the [NIFlingCurve] of the released velocity, keeping the offsets it drove the scroller through so reads can be checked against them.
 */
internal class NIFlingModel(
  val scrollerId: String,
  val vertical: Boolean,
  /** The offset at the release. */
  lift: Float,
  private val end: Float,
  /** CSS px per dip, converting the curve's movement into offset. */
  private val cssPerDip: Float,
  /** The released velocity along the axis, and across it. */
  along: Float,
  across: Float,
  /** When the scroller last moved; the curve's clock starts there. */
  lastScrollNanos: Long,
  /** The time, in ms, at which the scroller held [lift]. */
  liftAtMs: Double,
) {

  /** The offset the fling has driven the scroller to. */
  var offset = lift
    private set

  /** The offsets the fling has driven the scroller through, with their times. */
  private val driven = NIDrivenOffsets(liftAtMs, lift)

  /** The velocity curve, precomputed from the release. */
  private val curve = NIFlingCurve(along, across)

  /**
   * The anchor of the curve's clock, in nanoseconds.
   *
   * Starts at the scroller's last move, and is moved onto the frames' clock when the first frame arrives late.
   */
  private var startNanos = lastScrollNanos

  /** The nanos of the last frame that moved the offset, or null before any did; frames older than it are ignored. */
  private var lastProgressNanos: Long? = null

  /** Whether the fling still has offset to drive. */
  private var active: Boolean = along != 0f || across != 0f

  /** The curve's offset applied so far, along the axis. */
  private var appliedAlong = 0f

  /** The curve's offset applied so far, across it. */
  private var appliedAcross = 0f

  /** Whether the fling is still running. */
  val running: Boolean
    get() = active

  /**
   * Advances the fling to a vsync at [frameNanos] and returns the offset, recording a moved offset at [atMs] when given.
   */
  fun advance(frameNanos: Long, atMs: Double?): Float {
    if (!active) return offset
    val last = lastProgressNanos
    // This applies only before any progress. For example, a last scroll at 0 ms and a first frame
    // at 50 ms move the anchor to 33.3 ms, so the first step covers one frame instead of a jump.
    if (last == null && frameNanos >= startNanos + FIRST_PROGRESS_NANOS) {
      // The first frame came late: anchor the curve one frame before it.
      startNanos = frameNanos - FRAME_NANOS
    }
    // && binds tighter than ||. A frame equal to the last progress frame still passes and yields a
    // zero delta.
    if (last != null && frameNanos < last || frameNanos <= startNanos) return offset
    // The vsync's elapsed time into the curve.
    val seconds = (frameNanos - startNanos) / 1_000_000_000.0
    val position = curve.at(seconds)
    if (position == null) {
      active = false
      return offset
    }
    val (along, across) = position
    // The applied totals advance even when a delta is dropped, so sub-threshold movement is lost
    // rather than accumulated.
    val dAlong = along - appliedAlong
    val dAcross = across - appliedAcross
    appliedAlong = along
    appliedAcross = across
    // Movements below MIN_DELTA_DIP are dropped.
    if (abs(dAlong) > MIN_DELTA_DIP || abs(dAcross) > MIN_DELTA_DIP) {
      // A positive curve movement lowers the offset. The result is clamped to [0, end]. Only the
      // along-axis movement moves the offset; the across movement only counts toward the
      // threshold.
      offset = (offset - cssPerDip * dAlong).coerceIn(0f, end)
      lastProgressNanos = frameNanos
      // Offsets are recorded only when a time is given, so check() can only match offsets recorded
      // this way or the lift.
      if (atMs != null) driven.add(atMs, offset)
    }
    // Reaching a limit in the direction of travel ends the fling.
    if (offset <= 0f && dAlong > 0f || offset >= end && dAlong < 0f) active = false
    return offset
  }

  /**
   * Whether an offset [seen] read from the scroller at [atMs] is one the fling drove it through.
   */
  fun check(seen: Float, atMs: Double): Boolean = driven.fits(seen, atMs)

  /** Gives up on the fling. */
  fun stop() {
    active = false
  }

  private companion object {
    /** The span between vsyncs at 60Hz. */
    const val FRAME_NANOS: Long = 1_000_000_000L / 60

    /** How late the first frame may come after the anchor before the anchor moves onto the frames' clock. */
    const val FIRST_PROGRESS_NANOS: Long = 33_333_333L

    /** The smallest curve movement that changes the offset. */
    const val MIN_DELTA_DIP = 0.1f
  }
}
