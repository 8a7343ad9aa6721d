/*
 * Validates JSON geometry payloads for rects, transforms and sticky descriptors. Each check
 * returns either a Boolean or an error message, where null means the value is valid. validBox is
 * the shared rule for rects and both sticky rects, and it routes every coordinate through
 * geometry, which adds a magnitude cap. stickyError calls itself on any nested within object.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

object NIGeometryValidation {
    /**
     * geometry rejects any coordinate whose absolute value is above this, so an x of 2e8 fails
     * while -1e8 passes.
     */
    private const val MAX_GEOMETRY = 100_000_000.0

    /**
     * This is stricter than validBox, which accepts a zero w or h; a rect here needs strictly
     * positive size.
     */
    fun validRect(value: JSONObject): Boolean =
        validBox(value) && value.optDouble("w") > 0.0 && value.optDouble("h") > 0.0

    fun transformError(value: Any?): String? {
        val transform = value as? JSONObject ?: return "transform must be an object"
        val size = transform.opt("size") as? JSONArray
            ?: return "transform has an invalid size"
        if (size.length() != 2) return "transform has an invalid size"
        for (index in 0 until 2) {
            // A missing or non-numeric size entry becomes 0.0, so it fails the same positive-size
            // check as a zero or negative entry.
            if ((finiteNumber(size.opt(index)) ?: 0.0) <= 0.0) {
                return "transform has an invalid size"
            }
        }
        if (!finiteNumbers(transform.opt("matrix"), 6)) return "transform has an invalid matrix"
        // perspective is optional; it is checked only when the key is present.
        if (transform.has("perspective") && !finiteNumbers(transform.opt("perspective"), 2)) {
            return "transform has an invalid perspective"
        }
        return null
    }

    fun stickyError(value: Any?, scrollPath: List<String>, coordinateSpace: String): String? {
        val sticky = value as? JSONObject ?: return "sticky must be an object"
        val natural = sticky.opt("natural") as? JSONObject
        val bounds = sticky.opt("bounds") as? JSONObject
        if (natural == null || !validBox(natural) || bounds == null || !validBox(bounds)) {
            return "sticky has an invalid rect"
        }
        for (field in listOf("top", "right", "bottom", "left")) {
            if (sticky.has(field) && finiteNumber(sticky.opt(field)) == null) {
                return "sticky has an invalid $field"
            }
        }
        if (sticky.has("within")) {
            // Each nested level is checked against the same scrollPath and coordinateSpace.
            // Prefixes stack per level, for example "within: within: sticky has an invalid top".
            stickyError(sticky.opt("within"), scrollPath, coordinateSpace)?.let {
                return "within: $it"
            }
        }
        val scroller = sticky.opt("scroller")
        // With no scroller, the sticky element sticks to the document, which needs an empty
        // scrollPath and the "document" coordinate space. With a scroller, it must equal the last
        // entry of scrollPath.
        if (scroller == null) {
            if (scrollPath.isNotEmpty() || coordinateSpace != "document") {
                return "sticky to the document needs a document region"
            }
        } else if (scroller != scrollPath.lastOrNull()) {
            return "sticky scroller must be the region's innermost scroller"
        }
        return null
    }

    private fun validBox(value: JSONObject): Boolean {
        geometry(value.opt("x")) ?: return false
        geometry(value.opt("y")) ?: return false
        val w = geometry(value.opt("w")) ?: return false
        val h = geometry(value.opt("h")) ?: return false
        if (value.has("r")) {
            val radii = value.opt("r") as? JSONArray ?: return false
            if (radii.length() != 4) return false
            for (i in 0 until 4) {
                // A missing or non-numeric radius becomes -1.0 and is rejected like a negative
                // radius.
                if ((geometry(radii.opt(i)) ?: -1.0) < 0.0) return false
            }
        }
        // A zero width or height passes here; only validRect demands a positive size.
        return w >= 0.0 && h >= 0.0
    }

    private fun geometry(value: Any?): Double? =
        finiteNumber(value)?.takeIf { kotlin.math.abs(it) <= MAX_GEOMETRY }

    private fun finiteNumbers(value: Any?, count: Int): Boolean {
        val array = value as? JSONArray ?: return false
        if (array.length() != count) return false
        for (index in 0 until count) {
            finiteNumber(array.opt(index)) ?: return false
        }
        return true
    }
}
