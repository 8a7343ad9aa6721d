/*
 * Turns island geometry into pixel sizes, positions and clips on each host view. layOut sizes a
 * host's body from its component's transform, or from the given rect when there is no transform.
 * repositionHosts places each eligible host, then reports visibility changes. Placement culls
 * hosts whose drawn box misses the viewport plus a prewarm margin. Otherwise it snaps the box,
 * applies alpha and the matrix, and passes clip, tint and blur regions in coordinates relative to
 * the snapped origin.
 */
package io.ionic.libs.ionnativeislandslib

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** Convert composition-local geometry to screen pixels and apply imperative host view properties. */
internal object NIHostPlacement {
    fun layOut(
        host: NIPlacementHost,
        component: IslandComponent,
        rect: IslandRect,
        density: Float,
    ) {
        host.hostTransitionName = component.transitionTag
        val transform = component.transform
        // The bleed guard applies only to underlay hosts without a transform; a transformed body
        // keeps its exact size.
        val guard = if (transform == null && component.plane == NIHostPlane.UNDERLAY) UNDERLAY_BLEED_PX else 0
        val layoutWidth = transform?.width ?: rect.width
        val layoutHeight = transform?.height ?: rect.height
        // Sizes are converted to pixels and rounded before the guard is added; for example, width
        // 100 at density 2.5 gives 250 px plus the guard. Radii are fitted to the same layout size
        // the body uses.
        host.layOutBody(
            width = (layoutWidth * density).roundToInt() + guard,
            height = (layoutHeight * density).roundToInt() + guard,
            radii = rect.cornerRadii.fitted(layoutWidth, layoutHeight) * density,
        )
    }

    fun repositionHosts(
        ids: Iterable<String>,
        hosts: Map<String, NIPlacementHost>,
        components: Map<String, IslandComponent>,
        layout: NILayout,
        projection: NIScreenProjection,
        density: Float,
        visibleIds: MutableSet<String>,
        onIslandVisibility: ((String, Boolean) -> Unit)?,
    ) {
        // Hosts that are missing or stowed are skipped here and keep their last placement, as are
        // hosts whose component is missing or has no shown rect. The visibility pass below still
        // walks every id.
        ids.forEach { id ->
            val host = hosts[id] ?: return@forEach
            if (host.isStowed) return@forEach
            val component = components[id] ?: return@forEach
            val rect = component.shownRect ?: return@forEach
            place(id, host, component, rect, projection, layout, density)
        }
        notifyVisibility(ids, hosts, components, projection, visibleIds, onIslandVisibility)
    }

    private fun place(
        id: String,
        host: NIPlacementHost,
        component: IslandComponent,
        rect: IslandRect,
        projection: NIScreenProjection,
        layout: NILayout,
        density: Float,
    ) {
        val drawn = projection.drawn(component, rect)
        val clips = projection.scrollports(component.scrollPath)
        val margin = NIContainerGeometry.prewarmMargin(projection.viewport.bottom, density)
        // A culled host returns before alpha, size and clips are set, so those keep their previous
        // values until it comes back in range.
        if (!NIContainerGeometry.intersectsViewport(drawn.box, clips, projection.viewport, margin)) {
            host.cull()
            return
        }
        // Effective alpha is the component's own opacity multiplied by the opacity accumulated
        // along its motion path.
        host.islandAlpha = component.opacity * projection.opacity(component.motionPath).toFloat()
        val underlay = component.plane == NIHostPlane.UNDERLAY
        val inflate = if (underlay) UNDERLAY_BLEED_PX else 0
        // The underlay floors its origin and gains bleed pixels so it covers the pixel edge. The
        // overlay rounds its origin to the nearest pixel.
        val snapped = snapped(drawn.box, underlay)
        // Width is taken from the snapped box and rounded up. For example, left 10.6 and right
        // 110.2 as an underlay give left 10, width ceil(99.6) = 100, plus the bleed.
        val width = ceil(snapped.right - snapped.left).toInt() + inflate
        val height = ceil(snapped.bottom - snapped.top).toInt() + inflate
        host.place(
            left = snapped.left,
            top = snapped.top,
            width = width,
            height = height,
            matrix = drawn.matrix * NIPlaneMap.scale(1f / density, 1f / density),
        )
        clip(id, host, component, snapped, projection, clips, layout)
    }

    private fun clip(
        id: String,
        host: NIPlacementHost,
        component: IslandComponent,
        placed: NIViewRect,
        projection: NIScreenProjection,
        scrollports: List<NIViewRect>,
        layout: NILayout,
    ) {
        val originX = placed.left
        val originY = placed.top
        // Every region is expressed relative to the snapped origin, not the unsnapped drawn box,
        // so clips line up with the placed view.
        fun NIRegion.local() = projection.region(this).asCutout(originX, originY)
        val cutouts =
            layout.cutouts[id]
                .orEmpty()
                .mapNotNull { cutout ->
                    if (projection.fadedOut(cutout.motionPath)) null else cutout.local()
                }
        // A tint needs a color and must overlap the placed box. Its color alpha carries the
        // region's motion-path opacity.
        val tints =
            layout.tints[id]
                .orEmpty()
                .mapNotNull { region ->
                    val color = region.color ?: return@mapNotNull null
                    val projected = projection.region(region)
                    if (!NIContainerGeometry.intersects(placed, projected.rect)) return@mapNotNull null
                    NITint(
                        region = projected.asCutout(originX, originY),
                        color = color.argb(projection.opacity(region.motionPath)),
                        alphaStops = region.alphaStops,
                    )
                }
        val blurs =
            layout.blurs[id]
                .orEmpty()
                .mapNotNull { region ->
                    val radius = region.blurRadius ?: return@mapNotNull null
                    val projected = projection.region(region)
                    if (projection.fadedOut(region.motionPath) ||
                        !NIContainerGeometry.intersects(placed, projected.rect)
                    ) {
                        return@mapNotNull null
                    }
                    // The blur radius is multiplied by the projection scale, so it follows the
                    // projection's zoom.
                    NIBlur(region = projected.asCutout(originX, originY), radius = radius * projection.scale)
                }
        val localizedScrollports = NIVisualCutoutGeometry.localize(originX, originY, scrollports)
        val ownerClips = component.clips.map { it.local() }
        host.clip(
            cutouts = cutouts,
            tints = tints,
            scrollports = localizedScrollports + ownerClips,
            viewport = NIVisualCutoutGeometry.localizeOne(originX, originY, projection.viewport),
            blurs = blurs,
        )
    }

    private fun snapped(
        screenRect: NIViewRect,
        underlay: Boolean,
    ): NIViewRect {
        val left = if (underlay) floor(screenRect.left) else screenRect.left.roundToInt().toFloat()
        val top = if (underlay) floor(screenRect.top) else screenRect.top.roundToInt().toFloat()
        // Only the origin moves; width and height stay exactly as drawn, so any rounding of size
        // happens in the caller.
        return screenRect.copy(
            left = left,
            top = top,
            right = left + (screenRect.right - screenRect.left),
            bottom = top + (screenRect.bottom - screenRect.top),
        )
    }

    private fun notifyVisibility(
        ids: Iterable<String>,
        hosts: Map<String, NIPlacementHost>,
        components: Map<String, IslandComponent>,
        projection: NIScreenProjection,
        visibleIds: MutableSet<String>,
        onIslandVisibility: ((String, Boolean) -> Unit)?,
    ) {
        // Without a callback, visibleIds is left untouched, so transitions during that time are
        // never reported later.
        if (onIslandVisibility == null) return
        // This margin is half the viewport bottom, separate from the prewarm margin used for
        // culling, so visibility and culling can disagree near the edge.
        val margin = projection.viewport.bottom * 0.5f
        ids.forEach { id ->
            val host = hosts[id] ?: return@forEach
            val component = components[id]
            val nowVisible =
                !host.isStowed &&
                    component != null &&
                    nearScreen(component, projection, margin)
            val wasVisible = id in visibleIds
            // The callback fires only on a change, and visibleIds is updated first. Stowed hosts
            // and missing components count as not visible, but ids without a host are skipped and
            // keep their recorded state.
            if (nowVisible != wasVisible) {
                if (nowVisible) visibleIds += id else visibleIds -= id
                onIslandVisibility(id, nowVisible)
            }
        }
    }

    private fun nearScreen(
        component: IslandComponent,
        projection: NIScreenProjection,
        margin: Float,
    ): Boolean {
        // A component with no shown rect is never near the screen.
        val rect = component.shownRect ?: return false
        return NIContainerGeometry.intersectsViewport(
            box = projection.drawn(component, rect).box,
            scrollports = projection.scrollports(component.scrollPath),
            viewport = projection.viewport,
            margin = margin,
        )
    }
}
