/*
 * Checks bridge operation payloads before they are acted on. Each validator runs its checks inside
 * validate, where the first reject throws a Rejection that becomes a
 * NativeIslandsBridgeValidationError, and a payload that passes returns null. The layout,
 * scroll-offset and command validators check field presence and JSON types, using strictInteger
 * and finiteNumber for numbers. commandInstance and readGenerations pull typed values out for
 * callers. Any other exception thrown while checking becomes an internal_error result instead of
 * escaping.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

internal object NativeIslandsBridgeValidator {
    @JvmStatic
    fun validateOperation(operation: String, payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
        if (operation.isEmpty()) reject("malformed operation")
        if (!isJsonValue(payload)) reject("operation payload must be JSON-compatible")
    }

    /**
     * Checks run in this order and the first failure is the one reported. Components, order,
     * exclusions, cutouts and scrollContainers are required; sentAt, tints, blurs, motions,
     * canvasColor and documentScrollRange are checked only when present.
     */
    internal fun validateLayoutOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
        if (payload.opt("components") !is JSONArray) reject("applyLayout components must be an array")
        documentScrollRangeError(payload)?.let { reject("applyLayout $it") }
        if (payload.opt("order") !is JSONArray) reject("applyLayout order must be an array")
        if (payload.opt("exclusions") !is JSONObject) reject("applyLayout exclusions must be an object")
        if (payload.opt("cutouts") !is JSONObject) reject("applyLayout cutouts must be an object")
        if (payload.opt("scrollContainers") !is JSONArray) reject("applyLayout scrollContainers must be an array")
        // A sentAt that is present but is not a finite number falls back to -1.0, so it fails the
        // same check as a negative value; 0 passes.
        if (payload.has("sentAt") && (finiteNumber(payload.opt("sentAt")) ?: -1.0) < 0.0) {
            reject("applyLayout sentAt must be a non-negative number")
        }
        if (payload.has("tints") && payload.opt("tints") !is JSONObject) reject("applyLayout tints must be an object")
        if (payload.has("blurs") && payload.opt("blurs") !is JSONObject) reject("applyLayout blurs must be an object")
        if (payload.has("motions") && payload.opt("motions") !is JSONArray) reject("applyLayout motions must be an array")
        // Motions are accepted only together with sentAt, so a valid motions array with no sentAt
        // still fails here.
        if (payload.has("motions") && !payload.has("sentAt")) reject("applyLayout motions require sentAt")
        if (payload.has("canvasColor")) {
            val color = payload.opt("canvasColor") as? String
            // matches needs the whole string to fit, so #1a2B3c passes while #abc, #1a2b3c4d and a
            // non-string value fail.
            if (color == null || !Regex("#[0-9a-fA-F]{6}").matches(color)) {
                reject("applyLayout canvasColor must be an opaque hex color")
            }
        }
    }

    internal fun validateScrollOffsetsOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
        // The sequence is required: a fraction such as 2.5 or a value such as -1 fails, while 0
        // passes.
        val sequence = strictInteger(payload.opt("sequence"))
        if (sequence == null || sequence < 0L) reject("applyScrollOffsets sequence must be a non-negative safe integer")
        val offsets = payload.opt("offsets") as? JSONArray
            ?: reject("applyScrollOffsets offsets must be an array")
        if (payload.has("documentOffsetY") && finiteNumber(payload.opt("documentOffsetY")) == null) {
            reject("applyScrollOffsets documentOffsetY must be a safe coordinate")
        }
        documentScrollRangeError(payload)?.let { reject("applyScrollOffsets $it") }
        // Ids seen so far, so the second sample that carries an id already used is rejected and
        // the message names that id.
        val ids = HashSet<String>()
        for (i in 0 until offsets.length()) {
            val sample = offsets.optJSONObject(i) ?: reject("scroll offset $i must be an object")
            val id = sample.opt("id") as? String
            if (id == null || !validIdentifier(id)) reject("scroll offset $i has an invalid id")
            if (!ids.add(id)) reject("duplicate scroll offset id '$id'")
            if (finiteNumber(sample.opt("x")) == null || finiteNumber(sample.opt("y")) == null) {
                reject("scroll offset $i has invalid coordinates")
            }
        }
        if (payload.has("settled") && payload.opt("settled") !is Boolean) reject("applyScrollOffsets settled must be a boolean")
        if (payload.has("sentAt") && (finiteNumber(payload.opt("sentAt")) ?: -1.0) < 0.0) {
            reject("applyScrollOffsets sentAt must be a non-negative number")
        }
    }

    internal fun validateCommandOperation(payload: JSONObject): NativeIslandsBridgeValidationError? = validate {
        if (payload.opt("island") !is String) reject("command island must be a string")
        if (payload.opt("islandType") !is String) reject("command islandType must be a string")
        if (payload.opt("method") !is String) reject("command method must be a string")
        if (payload.has("params") && payload.opt("params") !is JSONObject) {
            reject("command params must be an object")
        }
        if (!isJsonValue(payload.opt("params"))) reject("command params must be JSON-compatible")
        if (payload.opt("method") == "create" && commandInstance(payload) == null) reject("command create must carry a positive integer instance")
    }

    /** Returns the command's instance when it is an integer in 1..Int.MAX_VALUE, otherwise null. */
    internal fun commandInstance(payload: JSONObject): Int? =
        strictInteger(payload.opt("instance"))?.takeIf { it in 1L..Int.MAX_VALUE }?.toInt()

    /**
     * Either none of the keys is present, which gives one -1 per key, or every key must hold a
     * non-negative strict integer. One fractional or negative value makes the whole result null
     * through the non-local return from map. Example: keys a and b with {a:3, b:5} give [3, 5],
     * with {} give [-1, -1], and with {a:3, b:-1} give null.
     */
    internal fun readGenerations(payload: JSONObject, vararg keys: String): List<Long>? {
        if (keys.none(payload::has)) {
            // No generation is present: every generation is reported as -1.
            return keys.map { -1L }
        }
        return keys.map { key -> strictInteger(payload.opt(key))?.takeIf { it >= 0L } ?: return null }
    }

    private fun validate(block: () -> Unit): NativeIslandsBridgeValidationError? =
        try {
            block()
            null
        } catch (error: Rejection) {
            NativeIslandsBridgeValidationError(error.code, error.message)
        } catch (e: Exception) {
            NativeIslandsBridgeValidationError("internal_error", "operation validation failed")
        }

    private class Rejection(val code: String, override val message: String) : Exception(message)

    /**
     * Declared as Nothing, so it can follow ?: and the compiler treats the value as non-null
     * afterwards, as with offsets and sample above.
     */
    internal fun reject(message: String): Nothing = throw Rejection("invalid_request", message)

    private fun strictInteger(value: Any?): Long? {
        val number = finiteNumber(value) ?: return null
        /**
         * Only finite whole numbers up to Long.MAX_VALUE pass: 7.0 gives 7, while 7.5 and 1e20
         * give null.
         */
        if (number % 1.0 != 0.0 || number > Long.MAX_VALUE.toDouble()) return null
        return number.toLong()
    }

    /**
     * Returns an error fragment that callers prefix with their operation name, or null when the
     * key is absent. A present value that is not an object, or that lacks a finite x or y, fails
     * like a negative one. Example: {x:0, y:320} passes and {x:-1, y:0} fails.
     */
    internal fun documentScrollRangeError(payload: JSONObject): String? {
        if (!payload.has("documentScrollRange")) return null
        val range = payload.opt("documentScrollRange") as? JSONObject
        val x = finiteNumber(range?.opt("x"))
        val y = finiteNumber(range?.opt("y"))
        return if (x == null || y == null || x < 0.0 || y < 0.0) {
            "documentScrollRange must be non-negative x and y"
        } else null
    }
}
