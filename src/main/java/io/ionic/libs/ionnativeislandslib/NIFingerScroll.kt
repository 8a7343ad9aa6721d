package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Drives app-owned touch scrollers natively during drag and fling.
 *
 * Browser offset reports check the driven model. When they disagree or settle, the browser's
 * projection takes over and a short handoff blends the remaining gap.
 */
class NIFingerScroll(
  context: Context,
  private val clock: NIFrameClock,
  private val samples: NIScrollFollow,
  private val pageTime: (nanos: Long) -> Double?,
  private val cssScale: () -> Float?,
  private val scroller: (scrollerId: String) -> NIScrollContainer?,
  private val place: (NIScrollOffset) -> Unit,
) {
  private sealed interface Phase

  private object Idle : Phase

  private class Dragging(val drag: NIDragModel) : Phase {
    val velocity = NIFlingVelocity()
    var lastScrollNanos = 0L
  }

  private class Flinging(val fling: NIFlingModel, var busyNanos: Long, var held: Boolean = false) : Phase

  private class HandingOff(
    val scrollerId: String,
    val dx: Float,
    val dy: Float,
    val startNanos: Long,
  ) : Phase

  private var phase: Phase = Idle
  private val density = context.resources.displayMetrics.density

  private val chromium = ViewConfiguration.get(context.applicationContext)
  private val chromiumDensity = context.applicationContext.resources.displayMetrics.density

  // Platform slop in dips, scaled by this view's density.
  private val slop = chromium.scaledTouchSlop.chromiumDips(chromiumDensity) * density

  private val minFlingDips = chromium.scaledMinimumFlingVelocity.chromiumDips(chromiumDensity)
  private val maxFlingDips = chromium.scaledMaximumFlingVelocity.chromiumDips(chromiumDensity)

  private val frames = NIFrameLoop(clock) {
    when (val current = phase) {
      is Flinging -> stepFling(current, it)
      is HandingOff -> stepHandoff(current, it)
      else -> Unit
    }
    // Returning true keeps frames coming; any other phase lets the loop end.
    phase is Flinging || phase is HandingOff
  }

  /** Scroller the current phase owns, if any. */
  private val scrollerId: String?
    get() = when (val current = phase) {
      is Dragging -> current.drag.scrollerId
      is Flinging -> current.fling.scrollerId
      is HandingOff -> current.scrollerId
      Idle -> null
    }

  /** Track touches on app-owned scrollers; drag, fling, or hand off to the browser. */
  fun touch(event: MotionEvent, scrollerAt: (x: Float, y: Float) -> String?) {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        val current = phase
        when {
          current is Flinging -> {
            // Freeze the model and hold it while the finger is down.
            current.fling.stop()
            // Held keeps busyNanos fresh in stepFling, so a finger resting on a stopped fling
            // never triggers the quiet-time handoff.
            current.held = true
          }
          // A new down while still dragging ends the old drag first; the new touch starts no drag.
          current is Dragging -> handOff(current)
          current == Idle -> {
            // When no drag qualifies, the gesture stays Idle and later moves are ignored until the
            // next down.
            phase = startDrag(event, scrollerAt(event.x, event.y)) ?: Idle
          }
        }
      }

      MotionEvent.ACTION_MOVE -> {
        val current = phase as? Dragging ?: return
        // Batched samples go in oldest first, before the current point, so the velocity sees every
        // position.
        for (sample in 0 until event.historySize) {
          current.velocity.add(
            event.historicalNanos(sample),
            event.getHistoricalX(sample),
            event.getHistoricalY(sample),
          )
        }
        current.velocity.add(event.eventNanos(), event.x, event.y)
        // Without a page time the move is dropped, but its samples still count toward velocity.
        val atMs = pageTime(event.eventNanos()) ?: return
        val driven = current.drag.move(event.x, event.y, atMs)
        if (current.drag.started) {
          // Only once the drag has started: the time of the oldest batched sample in this move,
          // which later seeds the fling's lastScrollNanos.
          current.lastScrollNanos = if (event.historySize > 0) {
            event.historicalNanos(0)
          } else {
            event.eventNanos()
          }
        }
        if (driven != null) placeStored(current.drag.scrollerId)
      }

      MotionEvent.ACTION_UP -> {
        val current = phase
        when {
          current is Dragging && current.drag.driving -> startFling(current, event)
          current is Dragging -> handOff(current)
          // Lifting the finger releases the hold, and the fling runs on.
          current is Flinging -> current.held = false
        }
      }

      MotionEvent.ACTION_CANCEL -> {
        val current = phase
        when {
          current is Dragging -> handOff(current)
          current is Flinging -> current.held = false
        }
      }

      MotionEvent.ACTION_POINTER_DOWN -> {
        // A second finger ends the app-owned drag.
        (phase as? Dragging)?.let { handOff(it) }
      }
      else -> Unit
    }
  }

  /** Compare browser-reported offsets with the driven model; hand off when they disagree or settle. */
  fun check(report: NIOffsetReport) {
    val current = phase
    when (current) {
      is Dragging -> when {
        // Reports before the slop is crossed, settled reports, and reports with no send time leave
        // the drag unchanged.
        !current.drag.started || report.settled -> {}
        report.sentAt == null -> {}
        else -> {
          // A report that omits this scroller says nothing about it.
          val seen = report.offsets.firstOrNull { it.id == current.drag.scrollerId } ?: return
          val wasDriving = current.drag.driving
          if (current.drag.check(seen.along(current.drag.vertical), report.sentAt)) {
            if (!wasDriving && current.drag.driving) {
              NITrace.fingerDrag {
                "drive ${current.drag.scrollerId} to ${current.drag.offset}"
              }
            }
          } else {
            NITrace.fingerDrag {
              "fallback ${current.drag.scrollerId} seen ${seen.along(current.drag.vertical)} " +
                "driven ${current.drag.offset}"
            }
            handOff(current)
          }
        }
      }

      is Flinging -> {
        val seen = report.offsets.firstOrNull { it.id == current.fling.scrollerId } ?: return
        // Hand off once the browser settles or contradicts the fling model.
        if (
          report.settled ||
          report.sentAt != null &&
            !current.fling.check(seen.along(current.fling.vertical), report.sentAt)
        ) {
          NITrace.fingerDrag {
            "fling ${if (report.settled) "settled" else "fallback"} ${current.fling.scrollerId} " +
              "seen ${seen.along(current.fling.vertical)} replayed ${current.fling.offset}"
          }
          handOff(current.fling.scrollerId)
        }
      }

      Idle, is HandingOff -> {}
    }
  }

  /** Offset to show for a scroller, with any app-driven value applied. */
  fun shown(offset: NIScrollOffset): NIScrollOffset = when (val current = phase) {
    Idle -> offset
    is HandingOff -> {
      // Fade the saved gap out over the handoff.
      val left = 1f - (clock.now() - current.startNanos) / HANDOFF_NANOS.toFloat()
      if (current.scrollerId != offset.id || left <= 0f) {
        offset
      } else {
        offset.copy(x = offset.x + current.dx * left, y = offset.y + current.dy * left)
      }
    }
    is Dragging -> {
      if (!current.drag.driving || current.drag.scrollerId != offset.id) {
        offset
      } else {
        offset.withAlong(current.drag.vertical, current.drag.offset)
      }
    }

    is Flinging -> {
      if (current.fling.scrollerId != offset.id) {
        offset
      } else {
        offset.withAlong(current.fling.vertical, current.fling.offset)
      }
    }
  }

  /** Shown offset of the owned scroller from its current layout, or null. */
  fun laidOut(): NIScrollOffset? {
    val id = scrollerId ?: return null
    val offset = scroller(id)
    // The scroller is gone from layout, so the gesture is dropped.
    if (offset == null) {
      stop()
      return null
    }
    return shown(NIScrollOffset(offset.id, offset.offsetX, offset.offsetY))
  }

  /** Drop any owned gesture and stop frame updates. */
  fun stop() {
    phase = Idle
    frames.cancel()
  }

  private fun startDrag(event: MotionEvent, scrollerId: String?): Dragging? {
    scrollerId ?: return null
    val scroller = scroller(scrollerId) ?: return null
    val scale = cssScale() ?: return null
    val atMs = pageTime(event.eventNanos()) ?: return null

    // Only scrollers with exactly one scrollable axis.
    val vertical = scroller.scrollRangeY > MIN_SCROLL_RANGE
    // Equal means both axes or neither scroll. The 0.5 threshold ignores sub-pixel ranges.
    if (vertical == (scroller.scrollRangeX > MIN_SCROLL_RANGE)) return null

    // Only untransformed scrollers.
    if (scroller.linear != NIPlaneMap.IDENTITY) return null

    // Leave scrollers that are still moving to the browser.
    if (samples.moving(scroller.id, clock.now())) return null
    val drag = Dragging(
      NIDragModel(
        scrollerId = scroller.id,
        vertical = vertical,
        downX = event.x,
        downY = event.y,
        base = if (vertical) scroller.offsetY else scroller.offsetX,
        end = if (vertical) scroller.scrollRangeY else scroller.scrollRangeX,
        scale = scale,
        slop = slop,
        downAtMs = atMs,
      ),
    )
    drag.velocity.add(event.eventNanos(), event.x, event.y)
    return drag
  }

  private fun startFling(current: Dragging, event: MotionEvent) {
    val drag = current.drag
    val scroller = scroller(drag.scrollerId)
    val scale = cssScale()
    val atMs = pageTime(event.eventNanos())
    if (scroller == null || scale == null || atMs == null) {
      handOff(current)
      return
    }
    current.velocity.lift(event.eventNanos())
    val (x, y) = current.velocity.velocity()

    // Velocity in dips, clamped to the platform fling bounds.
    fun dip(browser: Float) = (browser / density).coerceIn(-maxFlingDips, maxFlingDips)
    var along = dip(if (drag.vertical) y else x)
    var across = dip(if (drag.vertical) x else y)
    // Zeroed only when both axes are at or under the minimum. If either axis is above it, both
    // keep their values. With density 2, 100 px/s becomes 50 dip/s.
    if (abs(along) <= minFlingDips && abs(across) <= minFlingDips) {
      along = 0f
      across = 0f
    }

    val fling = NIFlingModel(
      scrollerId = drag.scrollerId,
      vertical = drag.vertical,
      lift = drag.offset,
      end = if (drag.vertical) scroller.scrollRangeY else scroller.scrollRangeX,
      cssPerDip = density / scale,
      along = along,
      across = across,
      lastScrollNanos = current.lastScrollNanos,
      liftAtMs = atMs,
    )
    NITrace.fingerDrag {
      "fling ${drag.scrollerId} from ${drag.offset} at $along, $across dip/s"
    }
    phase = Flinging(fling, clock.now())
    frames.post()
  }

  /** Advance and place the fling, then hand off once it has stayed idle long enough. */
  private fun stepFling(current: Flinging, frameNanos: Long) {
    val fling = current.fling
    fling.advance(frameNanos, pageTime(frameNanos))
    placeStored(fling.scrollerId)

    when {
      // A running or held fling counts as busy.
      fling.running || current.held -> current.busyNanos = frameNanos

      // Hand off after a quiet spell.
      frameNanos - current.busyNanos > HOLD_NANOS -> {
        NITrace.fingerDrag { "fling unsettled ${fling.scrollerId}" }
        handOff(fling.scrollerId)
      }
    }
  }

  /** Follow the browser projection until the handoff blend ends. */
  private fun stepHandoff(current: HandingOff, nanos: Long) {
    val projected = samples.projected(current.scrollerId, nanos)
    // Reaching Idle here still places this frame's projection, and the frame loop then stops
    // because the phase is neither Flinging nor HandingOff.
    if (nanos - current.startNanos >= HANDOFF_NANOS || projected == null) phase = Idle
    projected?.let(place)
  }

  private fun handOff(current: Dragging) {
    // Read before drag.stop(). A drag that never drove left the offset untouched in shown(), so
    // there is no gap to blend and it goes straight to Idle.
    val drove = current.drag.driving
    current.drag.stop()
    if (drove) {
      handOff(current.drag.scrollerId)
    } else {
      phase = Idle
    }
  }

  private fun handOff(scrollerId: String) {
    val now = clock.now()
    val shown = scroller(scrollerId)
    val projected = samples.projected(scrollerId, now)
    // Without a layout or a projection there is nothing to blend from, so the gesture ends
    // outright.
    if (shown == null || projected == null) {
      stop()
      return
    }
    NITrace.fingerDrag {
      "handoff $scrollerId gap ${shown.offsetX - projected.x}, ${shown.offsetY - projected.y}"
    }
    // The gap is layout minus projection. For example, a shown y of 400 and a projected y of 380
    // give dy 20, which fades to 0 over the blend.
    phase = HandingOff(scrollerId, shown.offsetX - projected.x, shown.offsetY - projected.y, now)
    frames.post()
  }

  private fun placeStored(scrollerId: String) {
    val offset = scroller(scrollerId) ?: return
    place(NIScrollOffset(offset.id, offset.offsetX, offset.offsetY))
  }

  private companion object {
    fun NIScrollOffset.along(vertical: Boolean) = if (vertical) y else x

    fun NIScrollOffset.withAlong(vertical: Boolean, value: Float) =
      if (vertical) copy(y = value) else copy(x = value)

    // Nanosecond timestamps where the platform has them; millisecond event time otherwise.
    fun MotionEvent.eventNanos() =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) eventTimeNanos else eventTime * 1_000_000L

    fun MotionEvent.historicalNanos(sample: Int) =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        getHistoricalEventTimeNanos(sample)
      } else {
        getHistoricalEventTime(sample) * 1_000_000L
      }

    // Length of the handoff blend.
    const val HANDOFF_NANOS = 100_000_000L

    // Quiet time after a fling stops before handing off.
    const val HOLD_NANOS = 250_000_000L
  }
}

// Converts application-scaled pixels to dips.
internal fun Int.chromiumDips(chromiumDensity: Float) = toFloat() / chromiumDensity
