package io.ionic.libs.ionnativeislandslib

import kotlin.math.max
import kotlin.math.min

/** The longest time, in milliseconds, that an offset is projected past its last sample. */
private const val NI_MAX_PROJECTION_MS = 66.0

/** A sample gap long enough to mean a new movement. */
private const val NI_MAX_SAMPLE_GAP_MS = 100.0

/** How far back, in milliseconds, samples count toward the velocity. */
private const val NI_VELOCITY_WINDOW_MS = 50.0

/**
 * Records each offset's motion at [atMs] and, when [nowMs] is given, returns the offsets projected to it.
 *
 * A null [atMs] forgets the motions of [offsets] and returns them unchanged.
 */
fun followScrollOffsets(
    offsets: List<NIScrollOffset>,
    atMs: Double?,
    settled: Boolean,
    nowMs: Double?,
    motions: MutableMap<String, NIScrollMotion>,
    ends: Map<String, Pair<Float, Float>>,
    finger: (String) -> Pair<Float, Float>? = { null },
): List<NIScrollOffset> {
    // The motions of other ids are kept.
    if (atMs == null) {
        for (offset in offsets) motions.remove(offset.id)
        return offsets
    }
    for (offset in offsets) {
        val now = NIScrollSeen(atMs, offset.x, offset.y)
        val before = motions[offset.id]
        val gap = before?.let { atMs - it.last.atMs }
        // A change while at rest is the start of a new movement. Only then is the finger's
        // velocity consulted.
        val starting = before != null && !before.moving &&
            (offset.x != before.last.x || offset.y != before.last.y)
        val driven = if (starting && !settled) finger(offset.id) else null
        motions[offset.id] = when {
            // Settling, a first sample or a sample older than the last one resets to zero
            // velocity. A reset sample has no history, so it cannot carry an earlier velocity.
            settled || before == null || gap == null || gap < 0.0 -> NIScrollMotion(listOf(now))
            // Start from the finger's velocity on each axis where it agrees with the movement.
            driven != null -> NIScrollMotion(
                seen = listOf(now),
                vx = driven.first.takeIf { (offset.x - before.last.x) * it > 0f } ?: 0f,
                vy = driven.second.takeIf { (offset.y - before.last.y) * it > 0f } ?: 0f
            )
            // A pause over 100 ms is a new movement, so earlier samples must not feed its
            // velocity.
            gap > NI_MAX_SAMPLE_GAP_MS -> NIScrollMotion(listOf(now))
            else -> {
                // Keeps samples from the last 50 ms that are strictly earlier, so repeated
                // timestamps drop out. Samples at 20 and 40 with now at 60 leave first at 20. A y
                // change of 80 then gives vy = 80 / 40 = 2 per ms.
                val seen = before.seen.filter { atMs - it.atMs <= NI_VELOCITY_WINDOW_MS && it.atMs < atMs } + now
                val first = seen.first()
                val span = atMs - first.atMs
                // Only [now] is left, so the previous velocity is carried on.
                if (span <= 0.0) NIScrollMotion(seen, before.vx, before.vy)
                else NIScrollMotion(
                    seen,
                    vx = ((now.x - first.x) / span).toFloat(),
                    vy = ((now.y - first.y) / span).toFloat(),
                )
            }
        }
    }
    // Only the ids given in this call are projected.
    return nowMs?.let { projectScrollOffsets(it, motions, ends, offsets.map { offset -> offset.id }) } ?: offsets
}

/**
 * Projects each remembered scroller offset to [nowMs] along its velocity, kept within its scroll range.
 */
fun projectScrollOffsets(
    nowMs: Double,
    motions: Map<String, NIScrollMotion>,
    ends: Map<String, Pair<Float, Float>>,
    ids: Collection<String>,
): List<NIScrollOffset> = ids.mapNotNull { id ->
    val motion = motions[id] ?: return@mapNotNull null
    val last = motion.last
    // A nowMs before the last sample projects nothing, and a late one goes at most 66 ms ahead.
    val age = (nowMs - last.atMs).coerceIn(0.0, NI_MAX_PROJECTION_MS).toFloat()
    val end = ends[id]
    NIScrollOffset(id, project(last.x, motion.vx, age, end?.first), project(last.y, motion.vy, age, end?.second))
}

/** Whether [motion] is moving and its last sample is recent enough to be projected. */
fun projects(motion: NIScrollMotion, nowMs: Double): Boolean {
    return motion.moving && nowMs - motion.last.atMs <= NI_MAX_PROJECTION_MS
}

private fun project(offset: Float, velocity: Float, age: Float, end: Float?): Float {
    // The result stays between 0 and end, unless the offset is already beyond one. A null end
    // leaves the top open. For example, 90 + 1 × 20 with end 100 gives 100.
    return (offset + velocity * age).coerceIn(min(offset, 0f), max(offset, end ?: Float.MAX_VALUE))
}
