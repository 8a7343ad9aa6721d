/*
 * Holds a rectangle's position, size and corner radii; IslandComponent.shownRect hides it when
 * narrower or shorter than one unit.
 */
package io.ionic.libs.ionnativeislandslib

data class IslandRect(
  val x: Float,
  val y: Float,
  val width: Float,
  val height: Float,
  val cornerRadii: NICornerRadii,
)
