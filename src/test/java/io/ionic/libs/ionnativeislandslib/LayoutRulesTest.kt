/*
 * Checks the rules beneath a layout without a page. It covers NILayoutPayload refusing
 * inconsistent envelopes and reading geometry as sent, and NativeIslandsBridgeValidator checking
 * commands, scroll offsets and generations. It also covers NIHostPlacement snapping and culling
 * hosts, corner radii fitted to a box, sticky offsets, and the single visible rectangle from
 * NIProtectedClipGeometry. Each rule is called directly and checked on its own numbers.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules a layout rests on: what is refused, how it is read, and how hosts are placed and clipped. */
@RunWith(RobolectricTestRunner::class)
class LayoutRulesTest {
    /**
     * Returns the refusal message, or null if there is none; every refusal must use
     * invalid_request and must come with no layout.
     */
    private fun refusal(envelope: JSONObject): String? {
        var message: String? = null
        val layout = NILayoutPayload.read(envelope) { code, text ->
            assertEquals("invalid_request", code)
            message = text
        }
        if (message != null) assertNull(layout)
        return message
    }

    private val card = component("a", "card", rect(0, 0, 10, 10))

    @Test
    fun layoutPayloadRefusesInconsistentEnvelopes() {
        // Each envelope below breaks one rule and gets its own message; here the id a appears
        // twice while the order lists it once.
        assertEquals("duplicate component id 'a'", refusal(layout(card, card, order = listOf("a"))))
        assertEquals("active component 'a' must include a valid rect", refusal(layout(component("a", "card", null))))
        assertEquals(
            "component 'a' scrollPath references unknown scroll container 's'",
            refusal(layout(component("a", "card", rect(0, 0, 1, 1), scrollPath = listOf("s")))),
        )
        // Emptying motionDependencies means it no longer includes the scroll path s.
        val nested = component("a", "card", rect(0, 0, 1, 1), scrollPath = listOf("s")).put("motionDependencies", JSONArray())
        assertEquals(
            "component 'a' motionDependencies must include its scrollPath",
            refusal(layout(nested, scrollContainers = JSONArray().put(scroller("s")))),
        )
        assertEquals(
            "scroll container 's' has invalid content dimensions",
            refusal(layout(card, scrollContainers = JSONArray().put(scroller("s", contentHeight = 50)))),
        )
        assertEquals(
            "scroll container 'inner' scrollPath is inconsistent with scroll container 'b'",
            refusal(layout(card, scrollContainers = JSONArray().put(scroller("b", path = listOf("x"))).put(scroller("x")).put(scroller("inner", path = listOf("b"))))),
        )
        val region = JSONObject().put("rect", rect(0, 0, 5, 5)).put("coordinateSpace", "document").put("scrollPath", JSONArray())
        // A region with no colour is refused as a tint, and one with no radius as a blur; each is
        // named by its index and component.
        assertEquals("tint 0 for 'a' has an invalid color", refusal(layout(card).put("tints", JSONObject().put("a", JSONArray().put(region)))))
        assertEquals("blur 0 for 'a' has an invalid radius", refusal(layout(card).put("blurs", JSONObject().put("a", JSONArray().put(region)))))
        assertEquals("cutouts reference unknown component 'z'", refusal(layout(card).put("cutouts", JSONObject().put("z", JSONArray()))))
        // Only layoutSeq is present, without offsetSeq, so the generations are refused.
        assertEquals(
            "layout generations must be non-negative integers sent together",
            refusal(layout(card).put("layoutSeq", 3)),
        )
        // Eight hex digits carry alpha, so the colour is not opaque.
        assertEquals("applyLayout canvasColor must be an opaque hex color", refusal(layout(card).put("canvasColor", "#12345678")))
        assertEquals(
            "applyLayout documentScrollRange must be non-negative x and y",
            refusal(layout(card).put("documentScrollRange", JSONObject().put("x", -1).put("y", 0))),
        )
        val motion = JSONObject().put("id", "m").put("animations", JSONArray())
        assertEquals(
            "motion 'm' has an invalid number of animations",
            refusal(layout(card).put("sentAt", 1).put("motions", JSONArray().put(motion))),
        )
    }

    @Test
    fun layoutPayloadReadsGeometryAsSent() {
        // The sticky part has a natural rect, a bounding rect and only a top inset of 4.
        val sticky = JSONObject().put("natural", rect(0, 0, 10, 10)).put("bounds", rect(0, 0, 10, 100)).put("top", 4)
        val envelope = layout(
            component("a", "card", rect(1, 2, 30, 40).put("r", JSONArray(listOf(1, 2, 3, 4))))
                .put("portal", JSONObject.NULL).put("transitionTag", "hero").put("sticky", sticky)
                .put("transform", JSONObject().put("size", JSONArray(listOf(20, 10))).put("matrix", JSONArray(listOf(2, 0, 0, 2, 5, 6)))),
            scrollContainers = JSONArray().put(scroller("s").put("linear", JSONArray(listOf(1, 0, 0, 2)))),
        ).put("layoutSeq", 4).put("offsetSeq", 9).put("canvasColor", "#ffffff")
        val layout = NILayoutPayload.read(envelope) { _, message -> throw AssertionError(message) }!!
        val a = layout.components.single()
        assertEquals(NICornerRadii(1f, 2f, 3f, 4f), a.rect!!.cornerRadii)
        assertNull(a.portal)
        assertEquals("hero", a.transitionTag)
        assertEquals(4f, a.sticky!!.top)
        assertNull(a.sticky!!.left)
        assertEquals(NITransform(20f, 10f, NIPlaneMap(2f, 0f, 0f, 2f, 5f, 6f)), a.transform)
        assertEquals(NIPlaneMap(1f, 0f, 0f, 2f), layout.scrollContainers.single().linear)
        assertEquals(4L, layout.layoutSeq)
        assertEquals(9L, layout.offsetSeq)
        // #ffffff is ARGB 0xFFFFFFFF, which is the Int -1.
        assertEquals(-1, layout.canvasArgb)
    }

    @Test
    fun bridgeValidatorRefusesMalformedOperations() {
        fun command(method: String) = JSONObject().put("island", "a").put("islandType", "card").put("method", method)
        assertEquals(
            "command create must carry a positive integer instance",
            NativeIslandsBridgeValidator.validateCommandOperation(command("create").put("instance", 0))?.message,
        )
        assertEquals(
            "command params must be an object",
            NativeIslandsBridgeValidator.validateCommandOperation(command("update").put("params", JSONArray()))?.message,
        )
        // 3.0 is a whole number and is read as 3; 3.5 is not, so it gives null.
        assertEquals(3, NativeIslandsBridgeValidator.commandInstance(JSONObject().put("instance", 3.0)))
        assertNull(NativeIslandsBridgeValidator.commandInstance(JSONObject().put("instance", 3.5)))
        // delete is an unknown command, an empty method is malformed, and a NaN property value is
        // an invalid request.
        assertEquals("unknown_command", commandError("a", "card", "delete", emptyMap())?.code)
        assertEquals("malformed command", commandError("a", "card", "", emptyMap())?.message)
        assertEquals("invalid_request", commandError("a", "card", "update", mapOf("x" to Double.NaN))?.code)

        fun offsets(vararg ids: String) = JSONObject().put("sequence", 1)
            .put("offsets", JSONArray(ids.map { JSONObject().put("id", it).put("x", 0).put("y", 0) }))
        // One offset per scroll id passes. A repeated id, a fractional sequence, or a settled that
        // is not a boolean is refused.
        assertNull(NativeIslandsBridgeValidator.validateScrollOffsetsOperation(offsets("s")))
        assertEquals(
            "duplicate scroll offset id 's'",
            NativeIslandsBridgeValidator.validateScrollOffsetsOperation(offsets("s", "s"))?.message,
        )
        assertEquals(
            "applyScrollOffsets sequence must be a non-negative safe integer",
            NativeIslandsBridgeValidator.validateScrollOffsetsOperation(offsets("s").put("sequence", 1.5))?.message,
        )
        assertEquals(
            "applyScrollOffsets settled must be a boolean",
            NativeIslandsBridgeValidator.validateScrollOffsetsOperation(offsets("s").put("settled", "yes"))?.message,
        )
        // A negative value for b gives null; when both keys are absent, each reads as -1.
        assertNull(NativeIslandsBridgeValidator.readGenerations(JSONObject().put("a", 1).put("b", -1), "a", "b"))
        assertEquals(listOf(-1L, -1L), NativeIslandsBridgeValidator.readGenerations(JSONObject(), "a", "b"))
    }

    /** Records what placement does to a host. */
    private class Host : NIPlacementHost {
        /**
         * Keeps left, top, width and height from the last place call.
         */
        var placed: List<Float>? = null
        var culled = false
        var body: Triple<Int, Int, NICornerRadii>? = null
        override var islandAlpha = 1f
        override var hostTransitionName: String? = null
        override val isCulled get() = culled
        override val isStowed = false
        override fun clip(cutouts: List<NIVisualCutout>, tints: List<NITint>, scrollports: List<NIVisualCutout>, viewport: NIVisualCutout, blurs: List<NIBlur>) {}
        override fun cull() { culled = true }
        override fun stow() {}
        override fun layOutBody(width: Int, height: Int, radii: NICornerRadii) { body = Triple(width, height, radii) }
        override fun place(left: Float, top: Float, width: Int, height: Int, matrix: NIPlaneMap) {
            // Placing a host clears culled, so a host culled on one pass can be shown on the next.
            culled = false
            placed = listOf(left, top, width.toFloat(), height.toFloat())
        }
    }

    @Test
    fun hostPlacementSnapsCullsAndReportsVisibility() {
        val projection = NIScreenProjection(2f, 0f, 0f, 400f, 800f, NIInnerScrollState(), emptyMap(), null)
        val under = IslandComponent("u", "card", IslandRect(10.3f, 0f, 20.3f, 10f, NICornerRadii(30f)), true, true)
        val over = under.copy(id = "o", plane = NIHostPlane.OVERLAY)
        // far at y 5000 lies out of view, so it is culled and never reported as shown.
        val far = under.copy(id = "far", rect = IslandRect(0f, 5000f, 10f, 10f, NICornerRadii.SQUARE))
        val hosts = mapOf("u" to Host(), "o" to Host(), "far" to Host())
        val components = listOf(under, over, far).associateBy { it.id }
        val visible = HashSet<String>()
        val heard = mutableListOf<Pair<String, Boolean>>()
        NIHostPlacement.repositionHosts(hosts.keys, hosts, components, NILayout(components.values.toList(), components.keys.toList()), projection, 2f, visible) { id, shown -> heard += id to shown }
        // Underlay: floored origin, size rounded up plus the 2 px guard; overlay: rounded origin.
        assertEquals(listOf(20f, 0f, 43f, 22f), hosts.getValue("u").placed)
        // For u, 10.3 x 2 = 20.6 floors to 20, 40.6 rounds up to 41 and plus 2 is 43, and 20 plus
        // 2 is 22. For o, 20.6 rounds to 21 and 40.6 gives 41.
        assertEquals(listOf(21f, 0f, 41f, 20f), hosts.getValue("o").placed)
        assertTrue(hosts.getValue("far").culled)
        // Each shown host is reported once, and far not at all.
        assertEquals(setOf("u" to true, "o" to true), heard.toSet())

        // The body is laid out at the rect in px (underlay guard added), with radii fitted to it.
        NIHostPlacement.layOut(hosts.getValue("u"), under, under.rect!!, 2f)
        // Two radii of 30 along a height of 10 are scaled to 5 each, which is 10 px at 2x.
        assertEquals(Triple(43, 22, NICornerRadii(10f)), hosts.getValue("u").body)
    }

    @Test
    fun cornerRadiiFitTheirBox() {
        // The radii 80 and 40 sum to 120 over a width of 100, so topLeft is scaled by 100 / 120.
        val fitted = NICornerRadii(80f, 40f, 0f, -5f).fitted(100f, 200f)
        assertEquals(80f * 100f / 120f, fitted.topLeft, 0.001f)
        assertEquals(0f, fitted.bottomLeft)
        assertEquals(NICornerRadii(3f), NICornerRadii(3f).fitted(100f, 100f))
        // The rounded corner excludes its outer point; the square one does not.
        val box = NICornerRadii(10f, 0f, 0f, 0f)
        // For a box from 0, 0 to 100, 100, the point 1, 1 lies outside the topLeft arc of radius
        // 10, while 99, 1 sits in a square corner.
        assertEquals(false, box.contains(1f, 1f, 0f, 0f, 100f, 100f))
        assertEquals(true, box.contains(99f, 1f, 0f, 0f, 100f, 100f))
        // sharedRadius is null when the four radii are not all equal.
        assertEquals(null, NICornerRadii(1f, 2f, 1f, 1f).sharedRadius())
    }

    @Test
    fun stickyKeepsItsInsetWithinItsBounds() {
        val view = IslandRect(0f, 300f, 400f, 800f, NICornerRadii.SQUARE)
        val header = NISticky(null, IslandRect(0f, 100f, 400f, 50f, NICornerRadii.SQUARE), IslandRect(0f, 0f, 400f, 420f, NICornerRadii.SQUARE), top = 10f)
        // Pushed down to 10 below the view's top, until the bounds end at 420.
        assertEquals(0f to 210f, header.offset(view))
        // With the view's top at 300, the header wants 310, which is 210 below its natural 100. At
        // 900 it stops where its bottom meets the bounds at 420, so at 370, an offset of 270. At 0
        // it stays where it is.
        assertEquals(0f to 270f, header.offset(view.copy(y = 900f)))
        assertEquals(0f to 0f, header.offset(view.copy(y = 0f)))
        // A bottom inset pulls up; an enclosing sticky's offset stacks under it.
        val footer = NISticky(null, IslandRect(0f, 1200f, 400f, 50f, NICornerRadii.SQUARE), IslandRect(0f, 600f, 400f, 700f, NICornerRadii.SQUARE), bottom = 0f)
        // The view's bottom is 300 + 800 = 1100, so the 50-high footer must start at 1050, 150
        // above its natural 1200.
        assertEquals(0f to -150f, footer.offset(view))
        assertEquals(0f to 60f, header.copy(within = header.copy(top = 0f, within = null)).offset(view.copy(y = 150f)))
    }

    @Test
    fun protectedClipIsTheSingleVisibleRectangle() {
        // The viewport spans -10 to 500 across and 20 to 500 down, so a 100 x 100 view keeps 0 to
        // 100 across and 20 to 100 down.
        val viewport = NIVisualCutout(-10f, 20f, 500f, 500f, NICornerRadii.SQUARE)
        fun cut(l: Float, t: Float, r: Float, b: Float) = NIVisualCutout(l, t, r, b, NICornerRadii.SQUARE)
        assertEquals(NIViewRect(0f, 20f, 100f, 100f), NIProtectedClipGeometry.visibleRect(100, 100, viewport, emptyList(), emptyList()))
        // A cutout across the top down to 30 lowers the visible top to 30; a region from 0 to 60
        // in the other list keeps only what lies inside it, so the right edge becomes 60.
        assertEquals(NIViewRect(0f, 30f, 100f, 100f), NIProtectedClipGeometry.visibleRect(100, 100, viewport, emptyList(), listOf(cut(-5f, 0f, 120f, 30f))))
        assertEquals(NIViewRect(0f, 20f, 60f, 100f), NIProtectedClipGeometry.visibleRect(100, 100, viewport, listOf(cut(0f, 0f, 60f, 100f)), emptyList()))
        // A hole in the middle, or a rounded clip, leaves no single rectangle.
        assertNull(NIProtectedClipGeometry.visibleRect(100, 100, viewport, emptyList(), listOf(cut(40f, 40f, 60f, 60f))))
        assertNull(NIProtectedClipGeometry.visibleRect(100, 100, viewport.copy(cornerRadii = NICornerRadii(4f)), emptyList(), emptyList()))
        // A viewport wholly outside the view gives an empty rectangle, not null.
        assertEquals(NIViewRect(0f, 0f, 0f, 0f), NIProtectedClipGeometry.visibleRect(100, 100, cut(200f, 200f, 300f, 300f), emptyList(), emptyList()))
        // A cutout whose own clip leaves nothing is skipped.
        val clipped = cut(-5f, 0f, 120f, 30f).copy(clips = listOf(cut(300f, 300f, 400f, 400f)))
        assertEquals(NIViewRect(0f, 20f, 100f, 100f), NIProtectedClipGeometry.visibleRect(100, 100, viewport, emptyList(), listOf(clipped)))
    }
}
