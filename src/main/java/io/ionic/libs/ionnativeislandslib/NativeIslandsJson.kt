package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Conversion between JSON values and Kotlin maps and lists. */
internal object NativeIslandsJson {
    fun objectToMap(value: JSONObject): Map<String, Any?> {
        // HashMap does not keep the JSON key order.
        val result = HashMap<String, Any?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = fromJson(value.opt(key))
        }
        return result
    }

    private fun fromJson(value: Any?): Any? =
        when {
            // JSONObject.NULL becomes Kotlin null, and toJson maps null back, so nulls round-trip.
            value == null || value == JSONObject.NULL -> null
            value is JSONObject -> objectToMap(value)
            // Arrays become lists converted element by element, in index order.
            value is JSONArray -> List(value.length()) { fromJson(value.opt(it)) }
            else -> value
        }

    /** Converts a value to its JSON form, mapping null to JSONObject.NULL. */
    @Throws(JSONException::class)
    fun toJson(value: Any?): Any =
        when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().apply {
                // Map keys are stringified with toString, so two keys with the same text collapse
                // into one entry.
                value.forEach { (key, child) ->
                    put(key.toString(), toJson(child))
                }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { put(toJson(it)) }
            }
            else -> value
        }
}

/** Builds the JSON payload of an island event, tagged with the island id. */
internal fun nativeIslandEventPayload(id: String, payload: Map<String, Any>): JSONObject =
    (NativeIslandsJson.toJson(payload) as JSONObject).put("island", id)
