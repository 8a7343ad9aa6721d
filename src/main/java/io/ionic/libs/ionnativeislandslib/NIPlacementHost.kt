package io.ionic.libs.ionnativeislandslib

/**
 * Hosts the body of an island: its placement, layout, clipping and visibility.
 */
interface NIPlacementHost {
    /**
     * Apply the clipping state to the body: the [cutouts] and [tints], the [scrollports], the
     * [viewport] and the [blurs].
     */
    fun clip(
        cutouts: List<NIVisualCutout>,
        tints: List<NITint>,
        scrollports: List<NIVisualCutout>,
        viewport: NIVisualCutout,
        blurs: List<NIBlur> = emptyList(),
    )

    /** Cull the body; see [isCulled]. */
    fun cull()

    /** Alpha applied to the island. */
    var islandAlpha: Float

    /** Place the body at ([left], [top]) with the given size, transformed by [matrix]. */
    fun place(left: Float, top: Float, width: Int, height: Int, matrix: NIPlaneMap)

    /** Stow the body; see [isStowed]. */
    fun stow()

    /** Transition name of the host. */
    var hostTransitionName: String?

    /** Whether the body is culled. */
    val isCulled: Boolean

    /** Whether the body is stowed. */
    val isStowed: Boolean

    /** Lay out the body at [width] × [height] with its corners rounded by [radii]. */
    fun layOutBody(width: Int, height: Int, radii: NICornerRadii)
}
