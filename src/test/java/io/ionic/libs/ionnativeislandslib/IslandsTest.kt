/*
 * Drives the controller end to end through the Page harness at 2x density. It covers registry
 * guarding, placing islands into underlay and overlay planes in paint order, refusal of bad
 * layouts, stale layout generations, commands held until mount, and events from any thread. It
 * also covers direct JSON messages answered by id, portal claims that move a live island, and the
 * capability list. Each test checks the results through the view tree, the recorded island calls,
 * the failures list and the events sent to the page.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class IslandsTest {
    @Test
    fun registryMakesTheRegisteredIslandAndGuardsItsName() {
        val page = Page()
        val factory = page.register("reg")
        // make calls the registered factory directly, so the island it returns is the first one
        // recorded.
        val made = NativeIslandsRegistry.make("reg", page.activity, page.activity)
        assertSame(made, page.islands.single())
        // Another factory cannot unregister this one.
        NativeIslandsRegistry.unregister("reg", { _: Context, _: Activity -> null })
        page.layout(layout(component("a", "reg", rect(0, 0, 10, 10))))
        assertEquals(2, page.islands.size)
        assertSame(page.underlay, page.host(page.islands[1]).parent)
        // A taken name throws even with other settings, and an empty name throws on the shorter
        // overload too.
        assertThrows(IllegalArgumentException::class.java) { NativeIslandsRegistry.register("reg", NativeIslandAccessibility.WEB, true, factory) }
        assertThrows(IllegalArgumentException::class.java) { NativeIslandsRegistry.register("", NativeIslandAccessibility.WEB, factory) }
        // With the matching factory, unregister removes the type, and make then returns null.
        NativeIslandsRegistry.unregister("reg", factory)
        assertNull(NativeIslandsRegistry.make("reg", page.activity, page.activity))
    }

    @Test
    fun layoutPutsIslandsInTheirPlanesInPaintOrder() {
        val page = Page()
        page.register("card")
        // o2 comes first in paint order and so is painted furthest back. u lives in the underlay
        // and does not share the container's children with the overlays.
        val ack = page.layout(
            layout(
                component("u", "card", rect(5, 10, 50, 20)),
                component("o1", "card", rect(100, 200, 30, 40), plane = "overlay"),
                component("o2", "card", rect(0, 0, 10, 10), plane = "overlay"),
                order = listOf("o2", "u", "o1"),
            ).put("canvasColor", "#336699"),
        )
        assertTrue(page.failures.isEmpty())
        assertTrue(ack!!.has("heldOffsets"))
        // Islands are made in component order, not paint order, so they destructure as u, o1, o2.
        val (u, o1, o2) = page.islands
        assertSame(page.underlay, page.host(u).parent)
        assertSame(page.container, page.host(o1).parent)
        // Back to front: o2 then o1, both at the end of the container's children.
        val count = page.container.childCount
        assertSame(page.host(o2), page.container.getChildAt(count - 2))
        assertSame(page.host(o1), page.container.getChildAt(count - 1))
        // Overlay hosts are the rect in px, no guard.
        assertEquals(200f, page.host(o1).translationX)
        assertEquals(400f, page.host(o1).translationY)
        assertEquals(60, page.host(o1).layoutParams.width)
        assertEquals(80, page.host(o1).layoutParams.height)
        assertEquals(102, page.host(u).layoutParams.width)
        // An underlay island shows through a transparent WebView onto the canvas colour.
        assertEquals(0, shadowOf(page.webView).backgroundColor)
        // The opaque colour #336699 is set on the underlay as ARGB 0xFF336699.
        assertEquals(0xFF336699.toInt(), (page.underlay.background as ColorDrawable).color)

        // The underlay island turns inactive: its host is stowed and the WebView gets its background back.
        page.layout(
            layout(
                component("u", "card", rect(5, 10, 50, 20), active = false),
                component("o1", "card", rect(100, 200, 30, 40), plane = "overlay"),
            ),
        )
        assertEquals(View.INVISIBLE, page.host(u).visibility)
        assertEquals(Color.WHITE, (page.webView.background as ColorDrawable).color)
        assertNull(page.underlay.background)
        assertEquals(listOf("destroy"), o2.calls.filter { it == "destroy" })
    }

    @Test
    fun badLayoutsAndTypesAreReported() {
        val page = Page()
        page.register("card")
        page.register("secure", requiresUnobscuredSurface = true)
        // Each refused layout reports invalid_request through the failure callback and mounts
        // nothing; the messages arrive in submission order.
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10)).put("plane", "middle")))
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10)), order = emptyList()))
        // A motions array without sentAt is refused even when it is empty.
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))).put("motions", org.json.JSONArray()))
        assertEquals(
            listOf(
                "invalid_request" to "component 'a' has an invalid plane",
                "invalid_request" to "paint order must contain every active component and no inactive components",
                "invalid_request" to "applyLayout motions require sentAt",
            ),
            page.failures,
        )
        assertTrue(page.islands.isEmpty())

        // Type problems are not reported as refusals: each affected component gets an islandError
        // event with its island id and a reason, and no island is made.
        page.layout(layout(component("x", "nothing", rect(0, 0, 10, 10)), component("s", "secure", rect(0, 0, 10, 10))))
        val errors = page.events("islandError").associate { it.getString("island") to it.getString("reason") }
        assertEquals("unknown_type: nothing", errors["x"])
        assertTrue(errors["s"]!!.startsWith("unsupported_surface"))
        assertTrue(page.islands.isEmpty())
    }

    @Test
    fun anOlderLayoutIsAcknowledgedButNotApplied() {
        val page = Page()
        page.register("card")
        // layoutSeq 2 is applied first. The layoutSeq 1 sent after it is older, so it is
        // acknowledged but the host stays at 10 x 2 = 20 px rather than 100.
        page.layout(layout(component("a", "card", rect(10, 10, 10, 10), plane = "overlay")).put("layoutSeq", 2).put("offsetSeq", 0))
        val ack = page.layout(layout(component("a", "card", rect(50, 50, 10, 10), plane = "overlay")).put("layoutSeq", 1).put("offsetSeq", 0))
        assertTrue(ack!!.getBoolean("heldOffsets"))
        assertEquals(20f, page.host(page.islands.single()).translationX)
    }

    @Test
    fun commandsReachTheIslandAndItsEventsReachThePage() {
        val page = Page()
        page.register("card")
        // Queued until the layout mounts the island.
        assertTrue(page.command("a", "card", "create", JSONObject().put("title", "one")))
        assertTrue(page.islands.isEmpty())
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))))
        val first = page.islands.single()
        assertEquals(mapOf("title" to "one"), first.created)

        // With no instance key, the update goes to the current island, and its properties merge
        // with those from create.
        page.command("a", "card", "update", JSONObject().put("count", 2), instance = null)
        assertEquals(mapOf("title" to "one", "count" to 2), first.properties)

        // The sink is called once on the main thread and once from a worker thread. The worker's
        // event reaches the page only after the looper runs, and both arrive in order, tagged with
        // island a and instance 1.
        first.eventSink!!("tap", mapOf("x" to 1))
        val thread = Thread { first.eventSink!!("tap", mapOf("x" to 2)) }
        thread.start()
        thread.join()
        idle()
        val taps = page.events("tap")
        assertEquals(listOf(1, 2), taps.map { it.getInt("x") })
        assertTrue(taps.all { it.getString("island") == "a" && it.getInt("instance") == 1 })

        // Another type than the layout's is refused.
        assertFalse(page.command("a", "other", "update", instance = null))
        assertEquals("invalid_request", page.failures.single().first)

        // A new instance replaces the island.
        page.command("a", "card", "create", JSONObject().put("title", "two"), instance = 2)
        val second = page.islands.last()
        assertTrue(first.calls.contains("destroy"))
        assertEquals(mapOf("title" to "two"), second.created)
        assertSame(page.underlay, page.host(second).parent)

        // A handler that throws fails the command and reports one islandError.
        second.failUpdate = true
        assertFalse(page.command("a", "card", "update", instance = null))
        assertEquals("handler_failed" to "update refused", page.failures.last())
        val errors = page.events("islandError")
        assertEquals(1, errors.size)
        assertEquals(2, errors.single().getInt("instance"))
        assertTrue(second.calls.contains("destroy"))
    }

    @Test
    fun directMessagesAreAnsweredById() {
        val page = Page()
        page.register("card")
        val replies = mutableListOf<JSONObject>()
        val payload = layout(component("a", "card", rect(0, 0, 10, 10)))
        // receiveDirect takes a JSON string and answers through its callback with a JSON string
        // carrying the request's id and either result or error.
        page.controller.receiveDirect(JSONObject().put("id", 7).put("operation", "applyLayout").put("payload", payload).toString()) {
            replies += JSONObject(it)
        }
        // An unknown operation is answered with invalid_request under its own id.
        page.controller.receiveDirect(JSONObject().put("id", 8).put("operation", "explode").put("payload", JSONObject()).toString()) {
            replies += JSONObject(it)
        }
        // Text that is not an object has no id to echo back, so the reply carries none.
        page.controller.receiveDirect("[1]") { replies += JSONObject(it) }
        assertEquals(7, replies[0].getInt("id"))
        assertTrue(replies[0].getJSONObject("result").getBoolean("heldOffsets"))
        assertEquals(8, replies[1].getInt("id"))
        assertEquals("invalid_request", replies[1].getJSONObject("error").getString("code"))
        assertFalse(replies[2].has("id"))
        assertEquals("invalid_request", replies[2].getJSONObject("error").getString("code"))
        // Only the applyLayout message mounted an island.
        assertEquals(1, page.islands.size)
    }

    @Test
    fun aPortalClaimTakesOverTheIsland() {
        val page = Page()
        page.register("card")
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10)).put("portal", "hero")))
        page.command("a", "card", "create")
        val island = page.islands.single()
        // b, a new id claiming the same portal, takes over a's live island instead of making one.
        // create is not called again, nothing is destroyed, and the host moves to 20 x 2 = 40 px.
        page.layout(layout(component("b", "card", rect(20, 0, 10, 10)).put("portal", "hero")))
        assertSame(island, page.islands.single())
        assertEquals(listOf("create"), island.calls.filter { it == "create" || it == "destroy" })
        assertEquals(40f, page.host(island).translationX)
    }

    @Test
    fun capabilitiesListEveryFeatureOnThisSdk() {
        // On the SDK these tests run, the session capabilities hold nine entries, 3D projection
        // and backdrop blur among them.
        val capabilities = NativeIslandsCapabilities.sessionCapabilities()
        assertEquals(9, capabilities.length())
        assertTrue(capabilities.getBoolean("projection3d") && capabilities.getBoolean("backdropBlur"))
        // A NaN time leaves appliedAt out of the acknowledgement; a finite time is put in
        // unchanged.
        assertFalse(NativeIslandsCapabilities.layoutAcknowledgement(Double.NaN).has("appliedAt"))
        assertEquals(5.0, NativeIslandsCapabilities.layoutAcknowledgement(5.0).getDouble("appliedAt"), 0.0)
    }
}
