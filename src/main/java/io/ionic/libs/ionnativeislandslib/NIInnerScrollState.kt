package io.ionic.libs.ionnativeislandslib

import kotlin.math.max
import kotlin.math.min

/**
 * Pure inner-scroll state: the latest offsets batch applied over the container topology.
 */
internal class NIInnerScrollState {
    private var containers: Map<String, NIScrollContainer> = emptyMap()
    /**
     * -1 means no batch has been applied yet, so any sequence from 0 is accepted.
     */
    private var lastSequence: Long = -1

    /**
     * Replace the container topology. A non-negative [baselineSequence] becomes
     * the new sequence watermark; a negative one leaves the watermark alone.
     */
    fun replaceTopology(
        values: List<NIScrollContainer>,
        baselineSequence: Long = -1,
    ) {
        // Containers are replaced wholesale, so offsets come from the new values and earlier ones
        // are discarded.
        containers = values.associateBy { it.id }
        if (baselineSequence >= 0) lastSequence = baselineSequence
    }

    fun clear() {
        containers = emptyMap()
        lastSequence = -1
    }

    fun container(id: String?): NIScrollContainer? = id?.let(containers::get)

    /** The deepest container with a scroll range above half a unit on either axis that [contains] accepts. */
    fun scrollableAt(contains: (NIScrollContainer) -> Boolean): NIScrollContainer? =
        containers.values
            .filter { (it.scrollRangeX > MIN_SCROLL_RANGE || it.scrollRangeY > MIN_SCROLL_RANGE) && contains(it) }
            .maxByOrNull { it.scrollPath.size }

    /**
     * The known containers on [path], each with its rect translated through its own
     * scroll path and shifted by the offset [stuck] reports for it.
     */
    fun scrollports(
        path: List<String>,
        stuck: (NIScrollContainer) -> Pair<Float, Float> = NOT_STUCK,
    ): List<NIScrollContainer> =
        path.mapNotNull { id ->
            val container = containers[id] ?: return@mapNotNull null
            // The stuck shift is added after translating through ancestors, so a stuck container
            // keeps its offset despite its own scroll path.
            val (dx, dy) = stuck(container)
            val rect = translate(container.rect, container.scrollPath, stuck)
            container.copy(rect = rect.copy(x = rect.x + dx, y = rect.y + dy))
        }

    /** Apply one complete, newer offsets batch, advancing the sequence watermark. */
    fun apply(
        sequence: Long,
        offsets: List<NIScrollOffset>,
        follow: (List<NIScrollOffset>) -> List<NIScrollOffset> = { it },
    ): NIScrollOffsetResult {
        // Equal or older sequences, including a repeated batch, change nothing.
        if (sequence <= lastSequence) return NIScrollOffsetResult.Stale
        // The whole batch is validated first, so one bad entry rejects it all and leaves the
        // watermark unchanged.
        for (offset in offsets) {
            if (offset.id !in containers) {
                return NIScrollOffsetResult.Invalid("scroll offsets reference unknown scroll container '${offset.id}'")
            }
            if (!offset.x.isFinite() || !offset.y.isFinite()) {
                return NIScrollOffsetResult.Invalid("scroll offsets for '${offset.id}' exceed the safe coordinate range")
            }
        }
        // follow may add or drop offsets. Ids it returns that are unknown are ignored, and nothing
        // here is clamped.
        val applied = follow(offsets)
        val updated =
            applied
                .mapNotNull { offset -> containers[offset.id]?.let { it.copy(offsetX = offset.x, offsetY = offset.y) } }
                .associateBy { it.id }
        if (updated.isNotEmpty()) containers = containers + updated
        // The watermark advances even when no container changed.
        lastSequence = sequence
        return NIScrollOffsetResult.Applied
    }

    /**
     * Set each known container's offset, clamped to its scroll range (widened to
     * include its current offset). Non-finite offsets are skipped.
     * Returns the ids that actually moved.
     */
    fun step(offsets: List<NIScrollOffset>): Set<String> {
        if (offsets.isEmpty()) return emptySet()
        val updated = mutableMapOf<String, NIScrollContainer>()
        val moved = mutableSetOf<String>()
        for (offset in offsets) {
            val current = containers[offset.id] ?: continue
            if (!offset.x.isFinite() || !offset.y.isFinite()) continue
            // A negative range counts as 0, and an offset already past the range is not pulled
            // back. For example, with range 100 and offset 120, a request of 150 becomes 120 and a
            // request of 50 stays 50.
            val maxX = max(current.offsetX, max(current.scrollRangeX, 0f))
            val maxY = max(current.offsetY, max(current.scrollRangeY, 0f))
            val x = offset.x.coerceIn(min(current.offsetX, 0f), maxX)
            val y = offset.y.coerceIn(min(current.offsetY, 0f), maxY)
            if (x == current.offsetX && y == current.offsetY) continue
            updated[offset.id] = current.copy(offsetX = x, offsetY = y)
            moved += offset.id
        }
        if (updated.isNotEmpty()) containers = containers + updated
        return moved
    }

    /** Shift [rect] back by the drawn offsets of the containers on [path], less what [stuck] reports. */
    fun translate(
        rect: IslandRect,
        path: List<String>,
        stuck: (NIScrollContainer) -> Pair<Float, Float> = NOT_STUCK,
    ): IslandRect {
        if (path.isEmpty()) return rect
        var dx = 0f
        var dy = 0f
        path.forEach { id ->
            val container = containers[id] ?: return@forEach
            val (sx, sy) = stuck(container)
            // The drawn offsets are used, reduced by the stuck amount. For example, drawnOffsetY
            // 300 with stuck 40 moves the rect up by 260.
            dx += container.drawnOffsetX - sx
            dy += container.drawnOffsetY - sy
        }
        return rect.copy(x = rect.x - dx, y = rect.y - dy)
    }
}

internal const val MIN_SCROLL_RANGE = 0.5f

/**
 * Offsets to apply from a report made against layout [layoutSeq], or null when the report is
 * ahead of the installed layout.
 */
fun offsetsForLayout(
    reported: List<NIScrollOffset>,
    layoutSeq: Long,
    installedLayoutSeq: Long,
    known: (String) -> Boolean,
): List<NIScrollOffset>? {
    // A negative sequence means the report is not tied to a layout, so it is applied unchanged.
    if (layoutSeq < 0) return reported
    if (layoutSeq == installedLayoutSeq) return reported
    // A report for a newer layout than the installed one is not applied; an older report keeps
    // only the offsets of ids that are still known.
    if (layoutSeq > installedLayoutSeq) return null
    return reported.filter { known(it.id) }
}

/** Ids of the islands whose layout depends on a changed scroll offset. */
fun islandsAffectedByScrollOffsets(
    changedScrollIds: Set<String>,
    components: Map<String, IslandComponent>,
    cutouts: Map<String, List<NIRegion>>,
    tints: Map<String, List<NIRegion>>,
    parentScrollPath: (String) -> List<String>?,
): Set<String> {
    if (changedScrollIds.isEmpty()) return emptySet()

    fun pathDependsOnChangedScroll(path: List<String>): Boolean =
        path.any {
            // An id counts when it, or any scroller on its parent scroll path, changed.
            it in changedScrollIds ||
                (parentScrollPath(it) ?: emptyList()).any { outer -> outer in changedScrollIds }
        }

    fun regionDependsOnChangedScroll(region: NIRegion): Boolean {
        if (pathDependsOnChangedScroll(region.scrollPath)) return true
        // A sticky region also moves with its scroller and that scroller's parents, even when its
        // own scroll path is unchanged.
        val scroller = region.sticky?.scroller ?: return false
        return scroller in changedScrollIds ||
            pathDependsOnChangedScroll(parentScrollPath(scroller) ?: emptyList())
    }

    val affected = HashSet<String>()
    // Ids from all three maps are checked, so an island with only cutouts or tints is still found.
    for (id in components.keys + cutouts.keys + tints.keys) {
        val dependsOnChangedScroll =
            pathDependsOnChangedScroll(components[id]?.scrollPath ?: emptyList()) ||
                (components[id]?.clips ?: emptyList()).any(::regionDependsOnChangedScroll) ||
                (cutouts[id] ?: emptyList()).any(::regionDependsOnChangedScroll) ||
                (tints[id] ?: emptyList()).any(::regionDependsOnChangedScroll)
        if (dependsOnChangedScroll) affected.add(id)
    }
    return affected
}

/** Stick offsets for a container that is not stuck. */
internal val NOT_STUCK: (NIScrollContainer) -> Pair<Float, Float> = { 0f to 0f }
