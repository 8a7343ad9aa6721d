/*
 * Holds a width, a height and a plane mapping as one value.
 */
package io.ionic.libs.ionnativeislandslib

data class NITransform(val width: Float, val height: Float, val matrix: NIPlaneMap)
