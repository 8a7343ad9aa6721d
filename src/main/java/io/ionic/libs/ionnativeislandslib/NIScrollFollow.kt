package io.ionic.libs.ionnativeislandslib

/**
 * Tracks the scroll motion of the page's scroll containers. While any motion is still projecting,
 * the frame loop projects the offsets each frame and hands them to [step]; [layout] and [offsets]
 * re-anchor the motions on fresh data.
 */
class NIScrollFollow(
    /** The page clock the render loop projects motions on. */
    private val pageClock: NIPageClock,
    frameClock: NIFrameClock,
    /** Applies one frame's projected offsets. */
    private val step: (List<NIScrollOffset>) -> Unit,
) {
    /**
     * Keyed by container id. [layout] adds entries and, unless holding, drops those of containers
     * that left the layout.
     */
    private val motions = HashMap<String, NIScrollMotion>()
    /**
     * Largest offset (x, y) per container, clamped at zero and replaced on every [layout].
     */
    private var ends = emptyMap<String, Pair<Float, Float>>()

    /**
     * Returning false stops the loop. That happens when the page clock has no time yet or no
     * motion projects. Otherwise the loop runs on while any motion still moves.
     */
    private val frames = NIFrameLoop(frameClock) { frameTimeNanos ->
        val now = pageClock.pageTime(frameTimeNanos) ?: return@NIFrameLoop false
        val live = motions.filterValues { projects(it, now) }.keys
        if (live.isEmpty()) return@NIFrameLoop false
        step(projectScrollOffsets(now, motions, ends, live))
        motions.values.any { it.moving }
    }

    /** Re-anchors the tracker to a layout snapshot. A container whose motion is still moving and
     * whose offset equals the last seen one keeps its projected offset. Otherwise, unless
     * [holding], its motion restarts at the layout's offset. Returns the containers with the
     * offsets to show. */
    fun layout(layout: NILayout, holding: Boolean): List<NIScrollContainer> {
        val sentAt = layout.sentAt
        // Rebuilt before the projections below, so coasting containers are projected against this
        // layout's ranges.
        ends = layout.scrollContainers.associate { sc ->
            sc.id to (sc.scrollRangeX.coerceAtLeast(0f) to sc.scrollRangeY.coerceAtLeast(0f))
        }
        // When this is null, no container counts as coasting, so every motion restarts unless
        // holding.
        val now = pageClock.pageTime(System.nanoTime())
        return layout.scrollContainers.map { sc ->
            val motion = motions[sc.id]
            val coasting = now != null && motion != null && motion.moving
            // Exact float equality. Only an echo of the last seen offset keeps the projection. Any
            // other offset means the page moved the container, so its motion restarts.
            val unchanged = coasting &&
                motion.last.x == sc.offsetX && motion.last.y == sc.offsetY
            if (unchanged) {
                val projected = projectScrollOffsets(now, motions, ends, listOf(sc.id)).single()
                sc.copy(offsetX = projected.x, offsetY = projected.y)
            } else {
                // While holding, the motion is left untouched and the layout's offset is shown as
                // is.
                if (!holding) {
                    motions[sc.id] = NIScrollMotion(
                        listOf(
                            NIScrollSeen(
                                atMs = sentAt ?: motion?.last?.atMs ?: 0.0,
                                x = sc.offsetX,
                                y = sc.offsetY,
                            ),
                        ),
                    )
                }
                sc
            }
        }.also {
            if (!holding) {
                // Drop motions of containers no longer in the layout.
                motions.keys.retainAll(layout.scrollContainers.map { sc -> sc.id }.toSet())
            }
        }
    }

    /** Follows a reported batch of offsets and starts the frame loop while any motion is moving.
     * Returns the offsets to apply. */
    fun offsets(
        report: NIOffsetReport,
        nowNanos: Long,
        finger: (String) -> Pair<Float, Float>?,
    ): List<NIScrollOffset> = followScrollOffsets(
        report.offsets,
        report.sentAt,
        report.settled,
        pageClock.pageTime(nowNanos),
        motions,
        ends,
        finger,
    ).also {
        if (motions.values.any { it.moving }) frames.post()
    }

    /** The projected offset of [id]'s motion now, or `null` when the page clock has no time yet
     * or no offset is projected for it. */
    fun projected(id: String, nowNanos: Long): NIScrollOffset? {
        val now = pageClock.pageTime(nowNanos) ?: return null
        return projectScrollOffsets(now, motions, ends, listOf(id)).firstOrNull()
    }

    /** Whether [id]'s motion still projects at [nowNanos] on the page clock. */
    fun moving(id: String, nowNanos: Long): Boolean =
        pageClock.pageTime(nowNanos)?.let { now -> motions[id]?.let { projects(it, now) } } == true

    /** Drops all state and stops the loop. */
    fun clear() {
        motions.clear()
        frames.cancel()
    }
}
