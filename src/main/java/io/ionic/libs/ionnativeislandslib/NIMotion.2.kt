package io.ionic.libs.ionnativeislandslib

/**
 * Not clamped: lerp(2, 6, 0.5) is 4; amounts past 1 overshoot.
 */
internal fun lerp(from: Double, to: Double, amount: Double): Double = from + (to - from) * amount
