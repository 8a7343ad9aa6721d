package io.ionic.libs.ionnativeislandslib

/** The whole number of dips in [px] at [density], truncated toward zero. */
internal fun chromiumDips(px: Int, density: Float): Float = (px / density).toInt().toFloat()
