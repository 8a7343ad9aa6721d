package io.ionic.libs.ionnativeislandslib

/**
 * A rect drawn at a screen position: where it sits in its [coordinateSpace],
 * how it sticks, the path of inner scrollers it lives in ([scrollPath],
 * empty on the page) and the motions applied to it ([motionPath], with
 * [motionOrigins] giving each scaling motion's origin relative to the
 * rect's top-left).
 */
data class NIRegion(
    val rect: IslandRect,
    val scrollPath: List<String>,
    val coordinateSpace: NICoordinateSpace,
    val sticky: NISticky? = null,
    val motionPath: List<String> = emptyList(),
    val motionOrigins: List<Pair<Float, Float>> = emptyList(),
    /** The color painted inside the region, or null when none is known. */
    val color: NIColor? = null,
    /** Opacity stops for the region's content, or null when there are none. */
    val alphaStops: List<Pair<Float, Double>>? = null,
    /** Content blur radius, or null for unblurred content. */
    val blurRadius: Float? = null,
)
