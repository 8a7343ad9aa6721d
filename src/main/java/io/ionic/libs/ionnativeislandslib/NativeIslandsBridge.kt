/*
 * Validates native component commands before they cross the bridge. Each command needs non-empty
 * identifiers, a method of create or update, and params that pass a recursive JSON-compatibility
 * check with depth and magnitude limits.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject

private const val MAX_DEPTH = 64
/**
 * Numbers whose absolute value exceeds 1e18 are rejected, so 2e18 makes finiteNumber return null,
 * as do NaN and infinities.
 */
private const val MAX_MAGNITUDE = 1_000_000_000_000_000.0

fun validIdentifier(value: String): Boolean = value.isNotEmpty()

fun finiteNumber(value: Any?): Double? =
    (value as? Number)?.toDouble()?.takeIf { it.isFinite() && kotlin.math.abs(it) <= MAX_MAGNITUDE }

/**
 * Checks run in order and the first failure is returned, so an empty method is reported before an
 * empty type; null means the command is valid.
 */
fun commandError(island: String, type: String, method: String, params: Map<String, Any?>): NativeIslandsBridgeValidationError? = when {
    !validIdentifier(island) -> NativeIslandsBridgeValidationError("invalid_request", "malformed native component id")
    !validIdentifier(method) -> NativeIslandsBridgeValidationError("invalid_request", "malformed command")
    !validIdentifier(type) -> NativeIslandsBridgeValidationError("invalid_request", "malformed native component type")
    method != "create" && method != "update" -> NativeIslandsBridgeValidationError("unknown_command", "'$method' is not a supported native component command")
    !params.values.all(::isJsonValue) -> NativeIslandsBridgeValidationError("invalid_request", "command params must be JSON-compatible")
    else -> null
}

internal fun isJsonValue(value: Any?, depth: Int = 0): Boolean {
    // Nesting deeper than 64 levels fails rather than recursing further.
    if (depth > MAX_DEPTH) return false
    return when (value) {
        null, JSONObject.NULL, is String, is Boolean -> true
        is Number -> finiteNumber(value) != null
        is Map<*, *> -> value.entries.all { it.key is String && isJsonValue(it.value, depth + 1) }
        is Iterable<*> -> value.all { isJsonValue(it, depth + 1) }
        is Array<*> -> value.all { isJsonValue(it, depth + 1) }
        is JSONObject -> value.keys().asSequence().all { isJsonValue(value.opt(it), depth + 1) }
        is JSONArray -> (0 until value.length()).all { isJsonValue(value.opt(it), depth + 1) }
        else -> false
    }
}

/**
 * Returns null when the key is absent, but getDouble throws JSONException if x or y is missing or
 * non-numeric.
 */
fun documentScrollRange(payload: JSONObject): NIDocumentScrollRange? =
    payload.optJSONObject("documentScrollRange")?.let { NIDocumentScrollRange(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) }
