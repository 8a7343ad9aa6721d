package io.ionic.libs.ionnativeislandslib

/**
 * The hold release velocity estimate: the trailing pointer samples fit with a small
 * polynomial. Fit samples resolve the slope over the motion period ([HORIZON_NANOS])
 * instead of any particular sample pair.
 */
class NIFlingVelocity {
    /** Sample ring buffers, one per field. */
    private val times = LongArray(HISTORY)
    private val xs = FloatArray(HISTORY)
    private val ys = FloatArray(HISTORY)

    /** The newest sample's slot. Start below zero so the first sample advances to slot 0. */
    private var newest = -1
    private var count = 0
    private var lastNanos: Long? = null

    /** Record a move sample. A gap mid-stroke drops the older motion. */
    fun add(nanos: Long, x: Float, y: Float) {
        // A pause of at least 40 ms before this move starts a new stroke. Older samples stay in
        // the arrays but fall outside `count`, so velocity() never reads them.
        lastNanos?.let { if (nanos - it >= MOVE_STOPPED_NANOS) count = 0 }
        lastNanos = nanos
        newest = (newest + 1) % HISTORY
        times[newest] = nanos
        xs[newest] = x
        ys[newest] = y
        // Once full, each new sample overwrites the oldest slot, and `count` stays at HISTORY.
        count = minOf(count + 1, HISTORY)
    }

    /** The finger lifted. A release long after its last move is a stationary hold: zero. */
    fun lift(nanos: Long) {
        val last = lastNanos ?: return
        // Only a rest of 80 ms or more zeroes the velocity. A shorter pause before lifting keeps
        // it.
        if (nanos - last >= UP_STOPPED_NANOS) count = 0
    }

    /** Velocity in units per second at the newest sample (0, 0 if the stroke stopped). */
    fun velocity(): Pair<Float, Float> {
        if (count == 0) return 0f to 0f
        val newestTime = times[newest]
        // Walk newest-first; relative seconds keep the fit well-conditioned.
        val t = DoubleArray(count)
        val x = DoubleArray(count)
        val y = DoubleArray(count)
        var n = 0
        for (i in 0 until count) {
            // Adding HISTORY keeps the index non-negative, since Kotlin's % keeps the dividend's
            // sign. For example, newest=1 and i=3 give (1-3+20)%20 = 18.
            val k = (newest - i + HISTORY) % HISTORY
            val age = newestTime - times[k]
            // Ages only grow while walking newest-first, so the first sample past 100 ms ends the
            // walk.
            if (age > HORIZON_NANOS) break
            // Times are seconds at or before zero, with the newest sample at 0. The fit's slope at
            // t=0 is then the velocity at the newest sample.
            t[n] = (times[k] - newestTime) / 1e9
            x[n] = xs[k].toDouble()
            y[n] = ys[k].toDouble()
            n++
        }
        if (n < 2) return 0f to 0f
        // At most a parabola, and never more terms than samples.
        val degree = minOf(2, n - 1)
        val vx = slope(t, x, n, degree)
        val vy = slope(t, y, n, degree)
        return vx.toFloat() to vy.toFloat()
    }

    private companion object {
        /** Ring depth. */
        const val HISTORY = 20

        /** Samples older than this don't describe the release motion. */
        const val HORIZON_NANOS = 100_000_000L

        /** A wait this long between moves split two strokes; drop the old one. */
        const val MOVE_STOPPED_NANOS = 40_000_000L

        /** The finger rests at least this long before lifting → released from stillness. */
        const val UP_STOPPED_NANOS = 80_000_000L

        /**
         * The slope at t=0 of the least-squares polynomial fit of the first [m] entries of
         * [v] over [t], with the given [degree].
         */
        fun slope(t: DoubleArray, v: DoubleArray, m: Int, degree: Int): Double {
            val basis = degree + 1
            // Normal equations A c = b over monomials t^0..t^degree.
            val a = Array(basis) { i ->
                DoubleArray(basis) { j -> (0 until m).sumOf { k -> pow(t[k], i + j) } }
            }
            val b = DoubleArray(basis) { i -> (0 until m).sumOf { k -> v[k] * pow(t[k], i) } }
            // Gauss-Jordan — only the linear coefficient is wanted.
            for (col in 0 until basis) {
                val pivotRow = (col until basis).maxBy { kotlin.math.abs(a[it][col]) }
                val tmpRow = a[pivotRow]; a[pivotRow] = a[col]; a[col] = tmpRow
                val tmpB = b[pivotRow]; b[pivotRow] = b[col]; b[col] = tmpB
                if (a[col][col] == 0.0) return 0.0 // singular system: no slope to speak of
                for (row in 0 until basis) {
                    if (row == col) continue
                    val f = a[row][col] / a[col][col]
                    for (j in 0 until basis) a[row][j] -= f * a[col][j]
                    b[row] -= f * b[col]
                }
            }
            // After elimination, A is diagonal, so c1 = b[1]/a[1][1]. For c0 + c1·t + c2·t², c1 is
            // the derivative at t=0. Degree is at least 1, so index 1 always exists.
            return b[1] / a[1][1]
        }

        /**
         * Power 0 returns 1.0 even for a zero base, so a[0][0] equals the sample count.
         */
        fun pow(value: Double, power: Int): Double {
            var result = 1.0
            repeat(power) { result *= value }
            return result
        }
    }
}
