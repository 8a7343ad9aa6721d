/*
 * Saves a filtered snapshot of the current layout's component frames and properties as versioned
 * JSON in private shared preferences, and rebuilds it on a later launch. save keeps only cacheable
 * components in layout order, then serialize turns them into a string; load reads that string and
 * deserialize validates each entry, dropping malformed ones and any order id left without an
 * entry. When nothing qualifies, save removes the stored key so an older snapshot is not loaded.
 * inLaunchWindow separately tells whether a time falls within three seconds of a start time.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Persists a snapshot of the last laid-out component frames in shared
 * preferences so it can be loaded again on a later launch.
 */
internal object NativeIslandsLaunchCache {
    private const val PREFS_NAME = "io.ionic.nativeislands.launch_cache_v1"
    private const val STORAGE_KEY = "snapshot"
    /**
     * 3,000,000,000 nanoseconds is three seconds.
     */
    private const val LAUNCH_WINDOW_NANOS = 3_000_000_000L

    data class Entry(
        val component: IslandComponent,
        val properties: Map<String, Any?>,
    )

    data class Snapshot(
        val canvasColor: String?,
        val order: List<String>,
        val entries: List<Entry>,
    )

    /**
     * The bound is inclusive: with liveSinceNanos 1_000 and nowNanos 3_000_001_000 the gap is
     * exactly 3e9 and this returns true, one nanosecond later false. A negative gap also returns
     * true.
     */
    fun inLaunchWindow(liveSinceNanos: Long, nowNanos: Long): Boolean =
        nowNanos - liveSinceNanos <= LAUNCH_WINDOW_NANOS

    fun load(context: Context?): Snapshot? {
        // A null context or a missing key gives a null string, which deserialize turns into a null
        // snapshot.
        val raw = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getString(STORAGE_KEY, null)
        return deserialize(raw)
    }

    fun clear(context: Context?) {
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        prefs.edit { remove(STORAGE_KEY) }
    }

    fun save(
        context: Context?,
        layout: NILayout,
        properties: (String) -> Map<String, Any?>,
    ) {
        // associateBy keeps the last component when two share an id.
        val composed = layout.components.associateBy { it.id }
        // Only active, unshaped, non-scrolling components with a visible rect are cached.
        val entries = layout.order.mapNotNull { id ->
            val component = composed[id] ?: return@mapNotNull null
            val rect = component.rect ?: return@mapNotNull null
            // Any transform, sticky setting or clip counts as shaped, and shaped components are
            // left out.
            val shaped = component.transform != null ||
                component.sticky != null ||
                component.clips.isNotEmpty()
            if (
                !component.active ||
                shaped ||
                component.scrollPath.isNotEmpty() ||
                rect.width <= 0f ||
                rect.height <= 0f
            ) return@mapNotNull null
            Entry(component, properties(id))
        }
        // No qualifying entries gives null, which removes the stored key below instead of leaving
        // the previous snapshot in place. If serialize returns null for a non-empty list, save
        // returns and storage is left unchanged.
        val serialized = if (entries.isEmpty()) {
            null
        } else {
            serialize(
                Snapshot(
                    canvasColor = layout.canvasColor,
                    order = entries.map { it.component.id },
                    entries = entries,
                ),
            ) ?: return
        }
        val prefs = context?.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        ) ?: return
        prefs.edit {
            if (serialized == null) remove(STORAGE_KEY) else putString(STORAGE_KEY, serialized)
        }
    }

    fun serialize(snapshot: Snapshot): String? {
        val entries = JSONArray()
        for (entry in snapshot.entries) {
            val component = entry.component
            // Entries without a rect are skipped; if none remain, serialize returns null.
            val rect = component.rect ?: continue
            val item = JSONObject()
                .put("id", component.id)
                .put("type", component.type)
                .put("plane", component.plane.name.lowercase(Locale.ROOT))
                .put("coordinateSpace", component.coordinateSpace.name.lowercase(Locale.ROOT))
                .put("opacity", component.opacity)
                .put(
                    "rect",
                    JSONObject()
                        .put("x", rect.x)
                        .put("y", rect.y)
                        .put("w", rect.width)
                        .put("h", rect.height)
                        .put(
                            "r",
                            JSONArray()
                                .put(rect.cornerRadii.topLeft)
                                .put(rect.cornerRadii.topRight)
                                .put(rect.cornerRadii.bottomRight)
                                .put(rect.cornerRadii.bottomLeft),
                        ),
                )
                .put("properties", NativeIslandsJson.toJson(entry.properties))
            val portal = component.portal
            // Optional keys are written only when non-empty, so readers must treat them as absent
            // otherwise.
            if (!portal.isNullOrEmpty()) item.put("portal", portal)
            if (!component.transitionTag.isNullOrEmpty()) {
                item.put("transitionTag", component.transitionTag)
            }
            entries.put(item)
        }
        if (entries.length() == 0) return null
        val root = JSONObject()
            .put("version", 1)
            .put("order", JSONArray(snapshot.order))
            .put("entries", entries)
        if (!snapshot.canvasColor.isNullOrEmpty()) root.put("canvasColor", snapshot.canvasColor)
        return root.toString()
    }

    fun deserialize(rawJson: String?): Snapshot? {
        if (rawJson.isNullOrEmpty()) return null
        // Unparseable text yields null rather than an exception.
        val root = try {
            JSONObject(rawJson)
        } catch (_: Exception) {
            return null
        }
        // optInt returns 0 for a missing key, so a snapshot without a version is rejected.
        if (root.optInt("version") != 1) return null

        val rawOrder = root.optJSONArray("order") ?: return null
        val rawEntries = root.optJSONArray("entries") ?: return null
        val entries = mutableListOf<Entry>()
        for (index in 0 until rawEntries.length()) {
            val raw = rawEntries.optJSONObject(index) ?: continue
            // optString returns an empty string for a missing key, and takeIf turns that into a
            // skip.
            val id = raw.optString("id").takeIf(String::isNotEmpty) ?: continue
            val type = raw.optString("type").takeIf(String::isNotEmpty) ?: continue
            // Entries whose rect object fails NIGeometryValidation.validRect are dropped.
            val rect = raw.optJSONObject("rect")?.takeIf { NIGeometryValidation.validRect(it) } ?: continue
            // Restored components are shown (active) but take no touches (not interactive), with
            // opacity clamped to 0..1.
            val component = IslandComponent(
                id = id,
                type = type,
                rect = NILayoutPayload.rectFrom(rect),
                interactive = false,
                active = true,
                plane = NIHostPlane.of(raw.optString("plane")),
                coordinateSpace = NICoordinateSpace.of(raw.optString("coordinateSpace")),
                opacity = raw.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f),
                portal = NILayoutPayload.portalFrom(raw),
                transitionTag = NILayoutPayload.transitionTagFrom(raw),
            )
            // Missing properties become an empty map.
            val propertiesObject = raw.optJSONObject("properties") ?: JSONObject()
            entries += Entry(
                component = component,
                properties = NativeIslandsJson.objectToMap(propertiesObject),
            )
        }
        if (entries.isEmpty()) return null
        // Order is filtered to ids that produced entries: order ["a","b","c"] with entries only
        // for a and c becomes ["a","c"]. Repeated ids in the stored order are kept.
        val entryIds = entries.mapTo(hashSetOf()) { it.component.id }
        val order = buildList {
            for (index in 0 until rawOrder.length()) {
                val id = rawOrder.optString(index)
                if (id in entryIds) add(id)
            }
        }
        if (order.isEmpty()) return null
        return Snapshot(
            canvasColor = root.optString("canvasColor").takeIf(String::isNotEmpty),
            order = order,
            entries = entries,
        )
    }

}
