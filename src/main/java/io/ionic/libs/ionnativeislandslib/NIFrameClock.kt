package io.ionic.libs.ionnativeislandslib

/**
 * The timestamp a run loop reads during its own frame.
 *
 * Reads during a frame return that frame's vsync time, so a handler samples one
 * instant whatever happens while it runs. Reads outside any frame fall back to
 * [System.nanoTime].
 *
 * [looping] counts in-flight frame posts. Opening a loop mid-frame doesn't restamp
 * the running frame's time.
 */
class NIFrameClock {
    private var looping = 0
    private var inFrame = false
    private var frameNanos = 0L

    /** The running frame's vsync time while one is in flight, else the current instant. */
    fun now(): Long = if (looping > 0 || inFrame) frameNanos else System.nanoTime()

    /** A loop posted a frame; stamp the current instant when none is in flight. */
    internal fun started() {
        // A post made during a running frame finds inFrame true, so now() keeps returning that
        // frame's time.
        if (looping == 0 && !inFrame) frameNanos = System.nanoTime()
        looping++
    }

    /** A posted frame began running at [frameTimeNanos]; paired with [finished]. */
    internal fun ran(frameTimeNanos: Long) {
        // Each ran() consumes the count added by one started().
        looping--
        frameNanos = frameTimeNanos
        inFrame = true
    }

    internal fun finished() { inFrame = false }

    /** A frame post was cancelled before it ran. */
    internal fun stopped() { looping-- }
}
