package io.ionic.libs.ionnativeislandslib

/**
 * Row-major 3x3 projective transform:
 * ```
 *   [ a c e ]
 *   [ b d f ]
 *   [ g h 1 ]
 * ```
 * A point maps to `((a·x + c·y + e) / w, (b·x + d·y + f) / w)` with `w = g·x + h·y + 1`.
 */
data class NIPlaneMap(
    val a: Float, val b: Float, val c: Float, val d: Float,
    val e: Float = 0f, val f: Float = 0f,
    val g: Float = 0f, val h: Float = 0f,
) {
    /** The matrix has no perspective row ([g] and [h] are zero). */
    val isAffine: Boolean get() = g == 0f && h == 0f

    /**
     * For an affine map w is always 1, so mapX and mapY reduce to the linear part plus the
     * translation.
     */
    private fun w(x: Float, y: Float): Float = g * x + h * y + 1f

    /**
     * Points where w is zero map to infinite or NaN coordinates.
     */
    fun mapX(x: Float, y: Float): Float = (a * x + c * y + e) / w(x, y)

    fun mapY(x: Float, y: Float): Float = (b * x + d * y + f) / w(x, y)

    /** This map applied after [inner]. */
    operator fun times(inner: NIPlaneMap): NIPlaneMap = normalized(
        a * inner.a + c * inner.b + e * inner.g,
        b * inner.a + d * inner.b + f * inner.g,
        a * inner.c + c * inner.d + e * inner.h,
        b * inner.c + d * inner.d + f * inner.h,
        a * inner.e + c * inner.f + e,
        b * inner.e + d * inner.f + f,
        g * inner.a + h * inner.b + inner.g,
        g * inner.c + h * inner.d + inner.h,
        g * inner.e + h * inner.f + 1f,
    )

    /** The inverse map, or null when there is none or it cannot be normalized. */
    fun inverted(): NIPlaneMap? {
        val determinant = a * (d - f * h) - c * (b - f * g) + e * (b * h - d * g)
        // The entry a·d − b·c becomes the divisor in normalized, so it must be non-zero as well as
        // the determinant.
        if (determinant == 0f || !determinant.isFinite() || a * d - b * c == 0f) return null
        // These are the adjugate entries. Dividing by their bottom-right entry instead of the
        // determinant gives the same projective map and keeps that entry at 1.
        return normalized(
            d - f * h,
            f * g - b,
            e * h - c,
            a - e * g,
            c * f - d * e,
            b * e - a * f,
            b * h - d * g,
            c * g - a * h,
            a * d - b * c,
        )
    }

    companion object {
        val IDENTITY = NIPlaneMap(1f, 0f, 0f, 1f)

        /**
         * A pure scale with no translation and no perspective.
         */
        fun scale(x: Float, y: Float): NIPlaneMap = NIPlaneMap(x, 0f, 0f, y)

        /** Divide every entry by [w], the bottom-right entry of the full matrix. */
        private fun normalized(
            a: Float, b: Float, c: Float, d: Float,
            e: Float, f: Float, g: Float, h: Float,
            w: Float,
        ): NIPlaneMap = NIPlaneMap(a / w, b / w, c / w, d / w, e / w, f / w, g / w, h / w)
    }
}
