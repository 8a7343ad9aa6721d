package io.ionic.libs.ionnativeislandslib

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln

/**
 * The flight of a fling released at a velocity, along a sampled deceleration spline, so the offset at any elapsed time can be computed.
 */
internal class NIFlingCurve(private val vx: Float, private val vy: Float) {

  /** The released speed (hypot of [vx], [vy]). */
  private val speed = hypot(vx, vy)

  /** The flight's duration, in seconds. */
  private val durationSeconds: Double

  /** The distance traveled over the whole duration. */
  private val distance: Double

  init {
    // Zero speed gives zero duration, so at() returns null for any positive time.
    if (speed == 0f) {
      durationSeconds = 0.0
      distance = 0.0
    } else {
      // The spline's duration and distance for the released speed.
      val distPerPx = speed * INFLEXION / (FRICTION * TUNING)
      // duration = distPerPx^(1 / (rate - 1)) and distance = FRICTION * TUNING * distPerPx^(rate /
      // (rate - 1)), with rate - 1 = 1.3582018.
      durationSeconds = exp(ln(distPerPx) / (DECELERATION_RATE - 1))
      distance = FRICTION * TUNING * exp(DECELERATION_RATE / (DECELERATION_RATE - 1) * ln(distPerPx))
    }
  }

  /** The offset traveled in [seconds], or null once the flight is over or within [END_PX] of its end. */
  fun at(seconds: Double): Pair<Float, Float>? {
    // Non-positive times give a zero offset, not null.
    if (seconds <= 0) return 0f to 0f
    if (seconds >= durationSeconds) return null
    // The sampled spline, evaluated and interpolated between samples.
    val u = (seconds / durationSeconds).toFloat()
    // The index reaches SAMPLES only when u rounds to 1 as a Float. That case takes the else
    // branch, since SPLINE[index + 1] would be out of range.
    val index = floor(SAMPLES * u).toInt()
    val coefficient = if (index < SAMPLES) {
      val tA = index.toFloat() / SAMPLES
      val tB = (index + 1).toFloat() / SAMPLES
      val dA = SPLINE[index]
      val dB = SPLINE[index + 1]
      dA + (dB - dA) / (tB - tA) * (u - tA)
    } else {
      1f
    }
    val along = (distance * coefficient).toFloat()
    // The speed is nonzero here, because zero speed has zero duration and returns earlier. The
    // distance is split along the velocity's unit vector.
    val ox = vx * along / speed
    val oy = vy * along / speed
    val endX = distance.toFloat() * vx / speed - ox
    val endY = distance.toFloat() * vy / speed - oy
    // The flight ends only when both components are within END_PX of the end.
    if (abs(endX) < END_PX && abs(endY) < END_PX) return null
    return ox to oy
  }

  private companion object {
    /**
     * The deceleration spline's samples, as fractions of the total distance covered at equal slices of time.
     */
    val SPLINE = run {
      val tension = 0.5f
      val p1 = tension * INFLEXION.toFloat()
      val p2 = INFLEXION.toFloat() + 0.00000002f
      // x_min carries over from the previous slice, so each bisection starts at the last slice's
      // solution.
      var x_min = 0f
      val spline = FloatArray(SAMPLES + 1)
      for (i in 0 until SAMPLES) {
        val alpha = i.toFloat() / SAMPLES
        var x_max = 1f
        var x_mid: Float
        var coef: Float
        // Bisect for the point of the timing curve at this slice of time.
        while (true) {
          x_mid = x_min + (x_max - x_min) / 2.0f
          coef = 3.0f * x_mid * (1.0f - x_mid)
          val tx = ((1.0f - x_mid) * p1 + x_mid * p2) * coef + x_mid * x_mid * x_mid
          if (abs(tx - alpha) < 0.00001f) break
          if (tx > alpha) x_max = x_mid else x_min = x_mid
        }
        spline[i] = ((1.0f - x_mid) * tension + x_mid) * coef + x_mid * x_mid * x_mid
      }
      // The last sample is pinned to 1, so the flight reaches its full distance.
      spline[SAMPLES] = 1f
      spline
    }

    /** The deceleration rate of the fling spline. */
    private const val DECELERATION_RATE = 2.3582018

    /** The "inflexion point" of the deceleration, at which it switches from decelerating to accelerating. */
    private const val INFLEXION = 0.35

    /** The physical coefficient of the deceleration model. */
    private const val TUNING = 51890.20173119999

    /** The friction of the deceleration model. */
    private const val FRICTION = 0.015

    /** How close the remaining position must be to the end for the fling to be considered done. */
    private const val END_PX = 0.1f

    /** Number of samples in the sampled deceleration spline. */
    private const val SAMPLES = 100
  }
}
