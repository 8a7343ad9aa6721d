package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.floor

/**
 * Easing functions, each mapping progress in [0, 1] to an eased value.
 */
sealed interface NIEasing {

  /** The eased value at a progress in [0, 1]. */
  fun apply(progress: Double): Double

  data object Linear : NIEasing {
    override fun apply(progress: Double): Double = progress
  }

  /** A cubic bezier easing curve, evaluated by solving the curve for its x coordinate. */
  data class CubicBezier(val x1: Double, val y1: Double, val x2: Double, val y2: Double) : NIEasing {
    /**
     * Coefficients of the curve as a polynomial in t, with fixed ends at 0 and 1. For example, x1
     * = x2 = 0.25 gives cx = 0.75, bx = -0.75 and ax = 1, so x(1) = 1.
     */
    private val cx = 3 * x1
    private val bx = 3 * (x2 - x1) - cx
    private val ax = 1 - cx - bx
    private val cy = 3 * y1
    private val by = 3 * (y2 - y1) - cy
    private val ay = 1 - cy - by

    private fun x(t: Double) = ((ax * t + bx) * t + cx) * t
    private fun y(t: Double) = ((ay * t + by) * t + cy) * t
    /**
     * The derivative of x(t), used as the Newton step's divisor.
     */
    private fun slope(t: Double) = (3 * ax * t + 2 * bx) * t + cx

    override fun apply(progress: Double): Double = when {
      // Progress outside [0, 1] is never passed to solve(), so the bisection's [0, 1] bracket
      // always holds the target.
      progress <= 0 -> {
        // Extend the curve before progress 0 linearly, i.e. tangent to its start.
        val slope = when {
          x1 > 0 -> y1 / x1
          y1 == 0.0 && x2 > 0 -> y2 / x2
          y1 == 0.0 && y2 == 0.0 -> 1.0
          else -> 0.0
        }
        progress * slope
      }
      progress >= 1 -> {
        // Extend the curve after progress 1 linearly, i.e. tangent to its end.
        val slope = when {
          x2 < 1 -> (y2 - 1) / (x2 - 1)
          y2 == 1.0 && x1 < 1 -> (y1 - 1) / (x1 - 1)
          y2 == 1.0 && y1 == 1.0 -> 1.0
          else -> 0.0
        }
        1 + slope * (progress - 1)
      }
      else -> y(solve(progress))
    }

    /** The curve parameter whose x coordinate is [target] (Newton solve, then bisection fallback). */
    private fun solve(target: Double): Double {
      var t = target
      for (step in 0 until 8) {
        val dx = x(t) - target
        if (abs(dx) < 1e-7) return t
        val d = slope(t)
        // A near-flat slope would send the Newton step far away, so control falls through to
        // bisection.
        if (abs(d) < 1e-6) break
        t -= dx / d
      }
      var lo = 0.0
      var hi = 1.0
      // Bisection restarts from the target and ignores any Newton estimate.
      t = target
      while (lo < hi) {
        val dx = x(t)
        if (abs(dx - target) < 1e-7) break
        if (target > dx) lo = t else hi = t
        t = lo + (hi - lo) / 2
        if (hi - lo < 1e-9) break
      }
      return t
    }
  }

  /** A piecewise linear easing through the points given by [inputs] and [outputs]. */
  data class Points(val inputs: DoubleArray, val outputs: DoubleArray) : NIEasing {
    override fun apply(progress: Double): Double {
      val last = inputs.size - 1
      var index = 0
      // The index stops at last - 1, so inputs[index + 1] is always in range. Inputs are read as
      // ascending.
      while (index < last - 1 && progress >= inputs[index + 1]) index++
      if (progress >= inputs[last]) {
        // Beyond the last input, extend the segment leading into it.
        var end = last
        // Trailing repeats of the last input are skipped, so the extension uses a segment of
        // nonzero width. For example, inputs [0, 1, 1] give end = 1.
        while (end > 0 && inputs[end - 1] == inputs[last]) end--
        if (progress != inputs[last] && end != 0) {
          return lerp(outputs[end - 1], outputs[last], (progress - inputs[end - 1]) / (inputs[last] - inputs[end - 1]))
        }
        return outputs[last]
      }
      val span = inputs[index + 1] - inputs[index]
      // A zero-width segment (a repeated input) jumps straight to its later output.
      if (span <= 0) return outputs[index + 1]
      return lerp(outputs[index], outputs[index + 1], (progress - inputs[index]) / span)
    }
  }

  /** A steps easing function, jumping between discrete values as progress advances. */
  data class Steps(val steps: Int, val jump: String) : NIEasing {
    override fun apply(progress: Double): Double {
      // With steps = 4 at progress 0.5: "end" gives 2/4, "start" gives 3/4, "both" gives 3/5 and
      // "none" gives 2/3.
      var current = floor(steps * progress)
      if (jump == "start" || jump == "both") current += 1
      // The clamps apply only while progress is inside [0, 1]. Outside that range the value is
      // left unclamped.
      if (progress >= 0 && current < 0) current = 0.0
      val n = when (jump) {
        "none" -> steps - 1
        "both" -> steps + 1
        else -> steps
      }
      if (progress <= 1 && current > n) current = n.toDouble()
      return current / n
    }
  }
}
