package io.ionic.libs.ionnativeislandslib

import android.graphics.Color

/**
 * A layout snapshot: the components, their paint order, per-component region maps (exclusions,
 * cutouts, tints, blurs) keyed by component `id`, the wrapping scroll containers, per-component
 * motion curves, and the canvas color.
 *
 *  - `canvasColor`: a CSS color for the fullscreen canvas, or `null` for no tint.
 *  - `layoutSeq`: snapshot sequence number. Defaults to `-1L`.
 *  - `offsetSeq`: sequence stamp of this layout's position measurement. Defaults to `-1L`.
 *  - `sentAt`: the sender's timestamp (ms) for the snapshot, or `null` when not stamped.
 */
data class NILayout(
    val components: List<IslandComponent>,
    /** Paint order, back → front. */
    val order: List<String>,
    val exclusions: Map<String, List<NIRegion>> = emptyMap(),
    /** Optional per-component cutout regions; empty when absent. */
    val cutouts: Map<String, List<NIRegion>> = emptyMap(),
    /** Backdrop tint regions per component id. */
    val tints: Map<String, List<NIRegion>> = emptyMap(),
    val blurs: Map<String, List<NIRegion>> = emptyMap(),
    /** Scroll containers that wrap components ([NIScrollContainer]); empty = none. */
    val scrollContainers: List<NIScrollContainer> = emptyList(),
    /** Scroll-animation motion per component id. Empty by default. */
    val motions: Map<String, NIMotion> = emptyMap(),
    val canvasColor: String? = null,
    val layoutSeq: Long = -1L,
    val offsetSeq: Long = -1L,
    val sentAt: Double? = null,
    /** Per-document vertical scroll ranges, or null when absent. */
    val documentScrollRange: NIDocumentScrollRange? = null,
) {
    /**
     * Canvas tint as an ARGB int, or `null` when `canvasColor` is null or cannot be parsed.
     */
    val canvasArgb: Int?
        get() = canvasColor?.let {
            // Color.parseColor throws on an unknown color string, so a bad value yields no tint
            // instead of failing the read. The getter parses again on every access.
            try {
                Color.parseColor(it)
            } catch (e: Exception) {
                null
            }
        }

    /**
     * EMPTY keeps the defaults: -1L sequence stamps, no canvas tint and no region maps.
     */
    companion object {
        /** Layout with no components. */
        val EMPTY = NILayout(components = emptyList(), order = emptyList())
    }
}
