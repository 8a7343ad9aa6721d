/*
 * Holds one keyframe's offset, its channel values and its easing.
 */
package io.ionic.libs.ionnativeislandslib

class NIMotionKeyframe(
  val offset: Double,
  val value: DoubleArray,
  val easing: NIEasing
)
