package io.ionic.libs.ionnativeislandslib

import android.view.Choreographer

/**
 * One Choreographer frame per signal, for a loop that advances for as long as it
 * asks - a procedural motion. The body runs inside [clock]'s bracket so reads inside
 * it are the frame's time.
 */
class NIFrameLoop(
    private val clock: NIFrameClock,
    private val frame: (Long) -> Boolean,
) {
    private var posted = false

    /** Runs the body; it re-posts for the next vsync while the body returns true. */
    private val callback = Choreographer.FrameCallback { frameTimeNanos ->
        posted = false
        clock.ran(frameTimeNanos)
        // The re-post happens while inFrame is still true, so the next frame's stamp does not
        // replace this frame's time early.
        if (frame(frameTimeNanos)) post()
        clock.finished()
    }

    /** One frame, next vsync; repeated requests before it runs are no-ops. */
    fun post() {
        if (posted) return
        posted = true
        clock.started()
        Choreographer.getInstance().postFrameCallback(callback)
    }

    /** Drop a retired loop: a stale frame must not fire next vsync. */
    fun cancel() {
        // Only a pending post was counted in the clock. Cancelling without one must not decrement
        // it.
        if (!posted) return
        posted = false
        clock.stopped()
        Choreographer.getInstance().removeFrameCallback(callback)
    }
}
