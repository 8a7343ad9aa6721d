/*
 * Checks the launch snapshot kept by NativeIslandsLaunchCache: which components a save keeps, how
 * a stored snapshot reads back, and which broken entries are skipped. It also checks how
 * NIMountedIslands mounts a snapshot and lets a later layout adopt those islands by type or by
 * portal. Saving and loading go through the Robolectric application context.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What the launch snapshot keeps, how it reads back, and how mounted islands are adopted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class LaunchCacheRulesTest {
    private val square = NICornerRadii.SQUARE
    /**
     * An active, interactive overlay component with four different corner radii, half opacity,
     * portal p and transition tag t; each test changes one field with copy.
     */
    private fun card(id: String, active: Boolean = true) =
        IslandComponent(id, "card", IslandRect(1f, 2f, 30f, 40f, NICornerRadii(1f, 2f, 3f, 4f)), true, active, plane = NIHostPlane.OVERLAY, opacity = 0.5f, portal = "p", transitionTag = "t")

    @Test
    fun saveKeepsOnlyPlainShownComponents() {
        val context = RuntimeEnvironment.getApplication()
        val region = NIRegion(IslandRect(0f, 0f, 1f, 1f, square), emptyList(), NICoordinateSpace.DOCUMENT)
        // Only kept is active with a plain, non-empty rect; the inactive, transformed, scrolled,
        // clipped and zero-width components are all dropped.
        val components = listOf(
            card("kept"),
            card("inactive", active = false),
            card("transformed").copy(transform = NITransform(1f, 1f, NIPlaneMap.IDENTITY)),
            card("scrolled").copy(scrollPath = listOf("s")),
            card("clipped").copy(clips = listOf(region)),
            card("empty").copy(rect = IslandRect(0f, 0f, 0f, 5f, square)),
        )
        val layout = NILayout(components, components.map { it.id }, canvasColor = "#abcdef")
        // The property callback is asked only for kept ids, and a null value is stored and read
        // back as null.
        NativeIslandsLaunchCache.save(context, layout) { mapOf("id" to it, "n" to null) }
        val snapshot = NativeIslandsLaunchCache.load(context)!!
        assertEquals(listOf("kept"), snapshot.order)
        assertEquals("#abcdef", snapshot.canvasColor)
        val entry = snapshot.entries.single()
        // Read back shown but taking no touches, with the rest as saved.
        assertEquals(card("kept").copy(interactive = false, active = true), entry.component)
        assertEquals(mapOf("id" to "kept", "n" to null), entry.properties)
        // Nothing worth keeping removes the stored snapshot.
        NativeIslandsLaunchCache.save(context, NILayout(listOf(card("inactive", active = false)), emptyList())) { emptyMap() }
        assertNull(NativeIslandsLaunchCache.load(context))
        // A difference of exactly 3,000,000,000 between the two arguments still counts as inside
        // the window; one more does not.
        assertTrue(NativeIslandsLaunchCache.inLaunchWindow(1_000_000_000L, 4_000_000_000L))
        assertTrue(!NativeIslandsLaunchCache.inLaunchWindow(1_000_000_000L, 4_000_000_001L))
    }

    @Test
    fun deserializeSkipsWhatItCannotRead() {
        fun entry(id: String, w: Number = 10) = JSONObject().put("id", id).put("type", "card").put("rect", rect(0, 0, w, 10))
        // Version 1 with four entries: a valid a, bad with width -1, x with no type or rect, and b
        // with opacity 7.
        val raw = JSONObject().put("version", 1)
            .put("order", JSONArray(listOf("bad", "b", "a", "missing")))
            .put("entries", JSONArray().put(entry("a")).put(entry("bad", w = -1)).put(JSONObject().put("id", "x")).put(entry("b").put("opacity", 7)))
        val snapshot = NativeIslandsLaunchCache.deserialize(raw.toString())!!
        // The order keeps only ids with a readable entry, so bad and missing drop out, leaving b
        // then a.
        assertEquals(listOf("b", "a"), snapshot.order)
        // An opacity of 7 is read back as 1.
        assertEquals(1f, snapshot.entries.first { it.component.id == "b" }.component.opacity)
        // An entry saved with no properties reads back with an empty map.
        assertEquals(emptyMap<String, Any?>(), snapshot.entries.first().properties)
        // raw is changed in place by each put. Another version, text that is not JSON, or an order
        // with no readable entry each give null.
        assertNull(NativeIslandsLaunchCache.deserialize(raw.put("version", 2).toString()))
        assertNull(NativeIslandsLaunchCache.deserialize("{"))
        assertNull(NativeIslandsLaunchCache.deserialize(raw.put("version", 1).put("order", JSONArray(listOf("bad"))).toString()))
    }

    @Test
    fun mountedIslandsAdoptSnapshotAndPortalIslandsOfTheirType() {
        val page = Page(types = listOf("card", "other"))
        val events = mutableListOf<String>()
        // The mounted islands get a recording event sink, a main-looper handler, the page's
        // container and Activity, and a no-op last callback.
        val islands = NIMountedIslands({ name, _ -> events += name }, Handler(Looper.getMainLooper()), { page.container as NativeIslandsContainer }, { page.activity }, {})
        val saved = NativeIslandsLaunchCache.Snapshot(null, listOf("s1", "s2"), listOf(
            NativeIslandsLaunchCache.Entry(card("s1").copy(portal = null), mapOf("k" to 1)),
            NativeIslandsLaunchCache.Entry(card("s2").copy(type = "other", portal = null), emptyMap()),
        ))
        // Both snapshot entries mount an island, one of each type.
        assertEquals(2, islands.mountSnapshot(saved) {}.size)
        val (fromSnapshot, other) = page.islands
        // A new id of the same type takes the snapshot island; another type's island is not taken.
        val accepted = islands.accept(NILayout(listOf(card("new").copy(portal = null), card("s3")), listOf("new", "s3")), adoptSnapshot = true)
        assertEquals(listOf("new", "s3"), accepted.map { it.id })
        assertSame(fromSnapshot, page.islands[0])
        assertEquals(3, page.islands.size)
        assertTrue(other.calls.contains("destroy"))
        assertTrue(!fromSnapshot.calls.contains("destroy"))
        assertEquals(mapOf("k" to 1), islands.properties("new"))
        // Without adoption, a portal claim alone moves an island.
        islands.accept(NILayout(listOf(card("claimant").copy(portal = "p")), listOf("claimant")), adoptSnapshot = false)
        assertEquals(3, page.islands.size)
        assertTrue(fromSnapshot.calls.contains("destroy"))
        assertTrue(!page.islands[2].calls.contains("destroy"))
        // None of these steps sent an event to the page.
        assertTrue(events.isEmpty())
    }
}
