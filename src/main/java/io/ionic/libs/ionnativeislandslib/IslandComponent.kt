package io.ionic.libs.ionnativeislandslib

/**
 * Only id, type, rect, interactive and active are required; the others default to empty lists,
 * null, full opacity, UNDERLAY plane and DOCUMENT space.
 */
data class IslandComponent(
  val id: String,
  val type: String,
  val rect: IslandRect?,
  val interactive: Boolean,
  val active: Boolean,
  val scrollPath: List<String> = emptyList(),
  val plane: NIHostPlane = NIHostPlane.UNDERLAY,
  val coordinateSpace: NICoordinateSpace = NICoordinateSpace.DOCUMENT,
  val opacity: Float = 1f,
  val motionPath: List<String> = emptyList(),
  val portal: String? = null,
  val transitionTag: String? = null,
  val motionOrigins: List<Pair<Float, Float>> = emptyList(),
  val transform: NITransform? = null,
  val sticky: NISticky? = null,
  val clips: List<NIRegion> = emptyList(),
) {
  /**
   * The rect, only when the component is active and the rect is at least
   * one unit wide and one unit high; null otherwise.
   */
  val shownRect: IslandRect?
    get() = rect?.takeIf { active && it.width >= 1f && it.height >= 1f }
}
