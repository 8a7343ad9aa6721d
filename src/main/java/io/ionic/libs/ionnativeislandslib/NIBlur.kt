/*
 * Pairs an NIVisualCutout region with a float blur radius.
 */
package io.ionic.libs.ionnativeislandslib

data class NIBlur(
  val region: NIVisualCutout,
  val radius: Float,
)
