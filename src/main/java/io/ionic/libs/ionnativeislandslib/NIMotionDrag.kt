/*
 * Measures a touch's displacement from the drag point along one axis, zeroing the other.
 */
package io.ionic.libs.ionnativeislandslib

class NIMotionDrag(
  val vertical: Boolean,
  val atX: Double,
  val atY: Double
) {
  fun offset(touch: Pair<Double, Double>): Pair<Double, Double> {
    return if (vertical) 0.0 to (touch.second - atY) else (touch.first - atX) to 0.0
  }
}
