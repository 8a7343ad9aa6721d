package io.ionic.libs.ionnativeislandslib

import android.graphics.Color
import kotlin.math.roundToInt

data class NIColor(
  val red: Int,
  val green: Int,
  val blue: Int,
  val alpha: Double,
) {
  // Scales the alpha by the given opacity and clamps it to 0..255.
  fun argb(opacity: Double): Int {
    // Alpha 0.5 at opacity 0.5 gives 63.75, which rounds to 64.
    val a = (alpha * opacity * 255.0).roundToInt().coerceIn(0, 255)
    return Color.argb(a, red, green, blue)
  }
}
