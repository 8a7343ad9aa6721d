package io.ionic.libs.ionnativeislandslib

import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker

/** How long after `ACTION_UP` the last velocity may still be handed off, before it counts as expired. */
private const val FINGER_RELEASE_MS: Long = 100

/**
 * Tracks the finger driving a scroll, so a fling can take up its touch velocity, while ignoring residual velocity left from an earlier drag or from other scrollers.
 */
internal class NIFingerTracker {

  /**
   * Pairs the scroller found under ACTION_DOWN with the velocity tracker fed by that touch
   * sequence.
   */
  private class Finger(val scrollerId: String, val tracker: VelocityTracker) {
    /** The event time of `ACTION_UP`, kept so the velocity expires a while after the lift. */
    var liftedAt: Long? = null
  }

  private var finger: Finger? = null

  /**
   * Feeds a touch event to the tracker, starting a track of the scroller under an `ACTION_DOWN` via [scrollerAt], abandoning the track when a second pointer lands, and recording the time of `ACTION_UP`.
   */
  fun trackFinger(event: MotionEvent, scrollerAt: (Float, Float) -> String?) {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // The old tracker is recycled before it is replaced. A down over no scroller leaves
        // nothing tracked.
        finger?.tracker?.recycle() // A fresh touch sequence supersedes any previous one.
        finger = scrollerAt(event.x, event.y)?.let { Finger(it, VelocityTracker.obtain()) }
      }
      // Once a second pointer lands, later events are ignored until the next ACTION_DOWN.
      MotionEvent.ACTION_POINTER_DOWN -> release()
    }
    // The starting ACTION_DOWN is itself added to the new tracker.
    val current = finger ?: return
    current.tracker.addMovement(event)
    if (event.actionMasked == MotionEvent.ACTION_UP) current.liftedAt = event.eventTime
  }

  /** The content-space fling velocity of the finger tracked over [scrollerId], or null when it is no longer driving that scroller, or was lifted too long ago. */
  fun fingerScrollVelocity(scrollerId: String, cssScale: Float): Pair<Float, Float>? {
    val current = finger?.takeIf { it.scrollerId == scrollerId } ?: return null
    val lifted = current.liftedAt
    // eventTime and uptimeMillis share the same clock, so they can be compared directly.
    if (lifted != null && SystemClock.uptimeMillis() - lifted > FINGER_RELEASE_MS) return null
    val tracker = current.tracker
    tracker.computeCurrentVelocity(1) // In px per millisecond.
    // Negated, because a finger moving one way scrolls content the other way. Divided by cssScale
    // to convert to content space.
    return -tracker.xVelocity / cssScale to -tracker.yVelocity / cssScale
  }

  /** Releases the tracked finger, e.g. once the scroll it was driving has finished. */
  fun release() {
    finger?.tracker?.recycle()
    finger = null
  }
}
