package io.ionic.libs.ionnativeislandslib

/**
 * Pure geometry for the islands' scrollport alignment, kept free of Android
 * types.
 */
internal object NIContainerGeometry {
    /** Corner radii fitted to the rect: scaled down uniformly when the radii
     *  on one side sum past the box size. */
    fun fittedRadii(rect: IslandRect): NICornerRadii =
        rect.cornerRadii.fitted(rect.width, rect.height)

    /**
     * The container's rect as it is drawn, in phone pixels. Viewport-space
     * rects (position: fixed) move with the viewport, not the page scroll;
     * everything else scrolls with the document. Radii are scaled by the
     * same factor as the rect.
     */
    fun scrollportRect(
        container: NIScrollContainer,
        cssScale: Float,
        rootScrollX: Float,
        documentY: Float,
    ): NIViewRect {
        // Viewport-space containers pass zero scroll, so only document-space rects shift. With y =
        // 100 CSS px, scale 2 and documentY 300, the top is -100 in document space but 200 in
        // viewport space.
        val fixedToViewport =
            container.coordinateSpace == NICoordinateSpace.VIEWPORT
        return screenRect(
            container.rect,
            cssScale,
            if (fixedToViewport) 0f else rootScrollX,
            if (fixedToViewport) 0f else documentY,
        )
    }

    /** A CSS-px island rect mapped to phone pixels under a rigid (scale +
     *  uniform scroll) transform, with fitted corner radii. */
    fun screenRect(
        rect: IslandRect,
        cssScale: Float,
        scrollX: Float,
        scrollY: Float,
    ): NIViewRect =
        NIViewRect(
            rect.x * cssScale - scrollX,
            rect.y * cssScale - scrollY,
            (rect.x + rect.width) * cssScale - scrollX,
            (rect.y + rect.height) * cssScale - scrollY,
            fittedRadii(rect).times(cssScale),
        )

    /** Whether two boxes overlap (touching edges do not count). */
    fun intersects(
        left: NIViewRect,
        right: NIViewRect,
    ): Boolean = left.left < right.right && right.left < left.right &&
        left.top < right.bottom && right.top < left.bottom

    /** The overlap of two boxes, or null when they are disjoint. */
    fun intersection(
        left: NIViewRect,
        right: NIViewRect,
    ): NIViewRect? {
        // Because the overlap test is strict, boxes that share only an edge give null rather than
        // a zero-area rect.
        if (!intersects(left, right)) return null
        return NIViewRect(
            left = maxOf(left.left, right.left),
            top = maxOf(left.top, right.top),
            right = minOf(left.right, right.right),
            bottom = minOf(left.bottom, right.bottom),
        )
    }

    /**
     * How far off-screen (pixels) an island may sit and still count as
     * visible: the larger of 48dp and 15% of the viewport height.
     */
    fun prewarmMargin(
        viewportHeight: Float,
        density: Float,
    ): Float = maxOf(48f * density, viewportHeight * 0.15f)

    /**
     * Whether the box, clipped by every enclosing scroll port, still meets
     * the viewport expanded by the margin. A box clipped away entirely by a
     * scroll port does not.
     */
    fun intersectsViewport(
        box: NIViewRect,
        scrollports: List<NIViewRect>,
        viewport: NIViewRect,
        margin: Float,
    ): Boolean {
        val visible =
            scrollports.fold(box) { current, port -> intersection(current, port) ?: return false }
        // For example, density 3 and a viewport 2000 px tall give a margin of max(144, 300) = 300.
        // A box whose top is at 2250 still counts, because 2250 < 2300.
        return visible.right > viewport.left - margin && visible.left < viewport.right + margin &&
            visible.bottom > viewport.top - margin && visible.top < viewport.bottom + margin
    }
}
