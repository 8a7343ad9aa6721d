package io.ionic.libs.ionnativeislandslib

/**
 * Projects rects onto the screen for the current root scroll, inner
 * scroller offsets, sticky corrections and motions.
 */
internal class NIScreenProjection(
    val scale: Float,
    private val rootScrollX: Float,
    private val documentY: Float,
    private val viewportWidth: Float,
    private val viewportHeight: Float,
    private val scrollers: NIInnerScrollState,
    private val motions: Map<String, NIMotion>,
    pageTime: Double?,
    touch: Pair<Float, Float>? = null,
) {

    // The sampling time for motions: page clock plus optional touch point.
    // Null when there is no page time; motions are then left inert.
    private val time: NIMotionTime? = pageTime?.let {
        NIMotionTime(it, touch?.let { point -> point.first.toDouble() to point.second.toDouble() }) { tl ->
            scrollOffset(tl)
        }
    }

    /** The viewport rect, starting at the origin. */
    val viewport: NIViewRect
        get() = NIViewRect(0f, 0f, viewportWidth, viewportHeight)

    // The scroll offset a timeline is driven by: the root scroll (in CSS
    // pixels) when it has no scroller, otherwise that scroller's offset,
    // or null when the scroller is unknown.
    private fun scrollOffset(tl: NIMotionTimeline): Double? {
        // The root scroll is divided by the projection scale to give CSS pixels.
        val scroller = tl.scroller ?: return ((if (tl.vertical) documentY else rootScrollX) / scale).toDouble()

        return scrollers.container(scroller)
            ?.let { if (tl.vertical) it.offsetY else it.offsetX }
            ?.toDouble()
    }

    // Translates the rect through its scroller nesting, then converts it to
    // screen space; only document-space rects subtract the root scroll.
    private fun screenRect(
        rect: IslandRect,
        scrollPath: List<String>,
        coordinateSpace: NICoordinateSpace,
    ): NIViewRect {
        val rootScroll = coordinateSpace == NICoordinateSpace.DOCUMENT

        return NIContainerGeometry.screenRect(
            scrollers.translate(rect, scrollPath) { stuck(it) },
            scale,
            if (rootScroll) rootScrollX else 0f,
            if (rootScroll) documentY else 0f,
        )
    }

    // Applies the motions to the rect before projecting it.
    private fun screenRect(
        rect: IslandRect,
        scrollPath: List<String>,
        coordinateSpace: NICoordinateSpace,
        motionPath: List<String>,
        motionOrigins: List<Pair<Float, Float>>,
    ): NIViewRect =
        screenRect(moved(rect, motionPath, motionOrigins), scrollPath, coordinateSpace)

    /**
     * A component placed on screen: its moved screen rect and a plane map
     * combining the projection scale, the motion's scale and the
     * component's own transform.
     */
    fun drawn(
        component: IslandComponent,
        rect: IslandRect,
    ): NIDrawnIsland {
        val stuck = stuck(rect, component.sticky)
        // The sticky correction comes before the motions, so motions move the pinned position;
        // screenRect is then called without a motion path so the motions are not applied twice.
        val moved = moved(stuck, component.motionPath, component.motionOrigins)
        val transform = component.transform
        // With projection scale 2 and a motion widening 100 to 150, the x factor is 2 * 150 / 100
        // = 3.
        val motionScale = NIPlaneMap.scale(
            scale * moved.width / stuck.width,
            scale * moved.height / stuck.height,
        )

        return NIDrawnIsland(
            screenRect(moved, component.scrollPath, component.coordinateSpace),
            motionScale * (transform?.matrix ?: NIPlaneMap.IDENTITY),
            transform?.width ?: rect.width,
            transform?.height ?: rect.height,
            rect.cornerRadii,
        )
    }

    /** A scroller's rect on screen, with its sticky correction applied. */
    fun scroller(container: NIScrollContainer): NIViewRect {
        val delta = stuck(container)
        // The container's own sticky delta is applied before its motions and projection.
        val rect = container.rect.copy(x = container.rect.x + delta.first, y = container.rect.y + delta.second)

        return screenRect(rect, container.scrollPath, container.coordinateSpace, container.motionPath, container.motionOrigins)
    }

    /** The screen rects of the scrollports along [scrollPath], with their motions applied. */
    fun scrollports(scrollPath: List<String>): List<NIViewRect> =
        scrollers.scrollports(scrollPath) { stuck(it) }
            .map { container ->
                NIContainerGeometry.scrollportRect(
                    container.copy(rect = moved(container.rect, container.motionPath, container.motionOrigins)),
                    scale,
                    rootScrollX,
                    documentY,
                )
            }

    /** The projected position of [region] together with its scrollports. */
    fun region(region: NIRegion): NIProjectedRegion =
        NIProjectedRegion(
            screenRect(stuck(region.rect, region.sticky), region.scrollPath, region.coordinateSpace, region.motionPath, region.motionOrigins),
            scrollports(region.scrollPath),
        )

    /**
     * The product of the opacities of the motions on [path]; motions that
     * are unknown or report no opacity are skipped. Always 1 without a time.
     */
    fun opacity(path: List<String>): Double {
        if (time == null) return 1.0

        var opacity = 1.0
        for (id in path) {
            // Opacities multiply: 0.5 and 0.8 give 0.4.
            motions[id]?.opacity(time)?.let { opacity *= it }
        }
        return opacity
    }

    /** Whether the motions on [path] have faded the content below half opacity. */
    fun fadedOut(path: List<String>): Boolean =
        opacity(path) < 0.5

    private fun stuck(rect: IslandRect, sticky: NISticky?): IslandRect {
        if (sticky == null) return rect

        val delta = sticky.offset(stickyView(sticky))

        return rect.copy(x = rect.x + delta.first, y = rect.y + delta.second)
    }

    // The sticky offset of a scroll container, or no offset when it isn't sticky.
    internal fun stuck(container: NIScrollContainer): Pair<Float, Float> =
        container.sticky?.let { it.offset(stickyView(it)) } ?: (0f to 0f)

    // The view a sticky element is pinned against: its scroller's rect at
    // the drawn offset, or the root viewport when the scroller is unknown.
    private fun stickyView(sticky: NISticky): IslandRect {
        scrollers.container(sticky.scroller)?.let {
            // The scroller's rect is shifted by its drawn offset before the sticky element is
            // pinned against it.
            return it.rect.copy(x = it.rect.x + it.drawnOffsetX, y = it.rect.y + it.drawnOffsetY)
        }

        // The root viewport is divided by the scale into CSS pixels: width 800 at scale 2 becomes
        // 400.
        return IslandRect(
            rootScrollX / scale,
            documentY / scale,
            viewportWidth / scale,
            viewportHeight / scale,
            NICornerRadii.SQUARE,
        )
    }

    // Applies the motions on the path, innermost first: each scaling motion
    // scales about its origin (relative to the rect's top-left), then every
    // motion adds its offset. Corner radii scale by the smaller factor.
    private fun moved(rect: IslandRect, path: List<String>, origins: List<Pair<Float, Float>>): IslandRect {
        // Without motions or a time, the same rect instance is returned.
        if (path.isEmpty() || time == null) return rect

        var nx = rect.x.toDouble(); var ny = rect.y.toDouble()
        var nw = rect.width.toDouble(); var nh = rect.height.toDouble()
        // The corner factor multiplies the smaller scale of each scaling motion: factors (2, 0.5)
        // then (3, 3) give 0.5 * 3 = 1.5.
        var radius = 1.0

        // The path is walked from its last entry to its first, so the innermost motion applies
        // first and outer motions act on its result.
        for (i in path.indices.reversed()) {
            val motion = motions[path[i]] ?: continue
            // Origins may be shorter than the path; a motion without an origin never scales and
            // only contributes its offset.
            val origin = origins.getOrNull(i)
            if (origin != null && motion.scales) {
                val (kx, ky) = motion.scale(time)
                // Scaling origins are measured from the original rect's top-left, not the moved
                // one, so every scaling motion on the path pivots about the same point. With x =
                // 10, origin 5 and kx = 2, ox = 15 and nx = 15 + (10 - 15) * 2 = 5.
                val ox = rect.x.toDouble() + origin.first
                val oy = rect.y.toDouble() + origin.second

                nx = ox + (nx - ox) * kx
                ny = oy + (ny - oy) * ky
                nw *= kx; nh *= ky
                radius *= minOf(kx, ky)
            }
            // The offset is added whether or not the motion scaled.
            val delta = motion.offset(time)

            nx += delta.first; ny += delta.second
        }

        // Unchanged geometry returns the rect itself.
        if (nx == rect.x.toDouble() && ny == rect.y.toDouble() &&
            nw == rect.width.toDouble() && nh == rect.height.toDouble()
        ) return rect

        return IslandRect(nx.toFloat(), ny.toFloat(), nw.toFloat(), nh.toFloat(), rect.cornerRadii * radius.toFloat())
    }
}
