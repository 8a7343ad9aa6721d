package io.ionic.libs.ionnativeislandslib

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
