package io.ionic.libs.ionnativeislandslib

/**
 * A scroller's recent samples and its velocity per millisecond.
 */
class NIScrollMotion(
    val seen: List<NIScrollSeen>,
    val vx: Float = 0f,
    val vy: Float = 0f,
) {
    /**
     * seen must not be empty, or this throws.
     */
    val last get() = seen.last()
    /**
     * This is false at rest, which lets the next change count as a new start.
     */
    val moving get() = vx != 0f || vy != 0f
}
