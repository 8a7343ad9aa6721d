package io.ionic.libs.ionnativeislandslib

import org.json.JSONObject

/** Builds the JSON payload of an island event, tagged with the island id. */
internal fun nativeIslandEventPayload(id: String, payload: Map<String, Any>): JSONObject =
    (NativeIslandsJson.toJson(payload) as JSONObject).put("island", id)
