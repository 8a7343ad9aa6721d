/*
 * Checks how scroll offset reports from the page move islands inside a scroll container. Offsets
 * apply in sequence order and only against their layout, moving reports are projected over later
 * frames for a bounded time, and islands hear when scrolling takes them out of the viewport or
 * brings them back. Each test puts one overlay island in the scroller `s` and feeds reports
 * through `Page.scrollOffsets` or as raw text through the controller. At xhdpi one CSS px is 2
 * device px, which every expected value uses.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Builds a 100 by 200 CSS px scroller whose content is as wide as itself, so only the vertical
 * axis scrolls; [path] lists the scrollers that enclose it.
 */
fun scroller(id: String, contentHeight: Number = 1000, path: List<String> = emptyList()): JSONObject = JSONObject()
    .put("id", id).put("rect", rect(0, 0, 100, 200)).put("contentWidth", 100).put("contentHeight", contentHeight)
    .put("offsetX", 0).put("offsetY", 0).put("scrollPath", JSONArray(path))

/**
 * Builds a report that sets one scroller's offset to (0, [y]), measured against the layout
 * [layoutSeq].
 */
fun offsets(sequence: Int, layoutSeq: Int, y: Number, id: String = "s"): JSONObject = JSONObject()
    .put("sequence", sequence).put("layoutSeq", layoutSeq)
    .put("offsets", JSONArray().put(JSONObject().put("id", id).put("x", 0).put("y", y)))

/** Runs the next [ms] of frames and posts on the paused clock, one 16 ms frame at a time. */
fun advance(ms: Long) = repeat((ms / 16).toInt()) {
    // Integer division drops the remainder, so advance(20) runs one frame and advance(10) runs
    // none.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", instrumentedPackages = ["io.ionic.libs.ionnativeislandslib"])
class ScrollTest {
    private fun scrolledPage(): Pair<Page, TestIsland> {
        val page = Page()
        page.register("card")
        page.layout(
            layout(
                component("a", "card", rect(0, 50, 50, 20), plane = "overlay", scrollPath = listOf("s")),
                scrollContainers = JSONArray().put(scroller("s")),
            ).put("layoutSeq", 1).put("offsetSeq", 0),
        )
        return page to page.islands.single()
    }

    @Test
    fun offsetsMoveTheIslandsInsideTheirScroller() {
        val (page, island) = scrolledPage()
        assertEquals(100f, page.host(island).translationY)
        assertTrue(page.scrollOffsets(offsets(1, 1, 30).put("settled", true)))
        // CSS y 50 at offset 30 gives (50 - 30) * 2 = 40 px.
        assertEquals(40f, page.host(island).translationY)
        page.controller.receiveScrollOffsets(offsets(2, 1, 40).toString())
        // Raw text through the controller moves the island the same way: (50 - 40) * 2 = 20 px.
        assertEquals(20f, page.host(island).translationY)
        // A stale sequence changes nothing.
        assertTrue(page.scrollOffsets(offsets(2, 1, 0)))
        assertEquals(20f, page.host(island).translationY)
        // A report for the next layout is held until that layout arrives.
        assertTrue(page.scrollOffsets(offsets(3, 2, 45)))
        assertEquals(20f, page.host(island).translationY)
        page.layout(
            layout(
                component("a", "card", rect(0, 50, 50, 20), plane = "overlay", scrollPath = listOf("s")),
                scrollContainers = JSONArray().put(scroller("s")),
            ).put("layoutSeq", 2).put("offsetSeq", 2),
        )
        // Layout 2 releases the held offset 45: (50 - 45) * 2 = 10 px.
        assertEquals(10f, page.host(island).translationY)
        // Unknown scrollers and malformed messages are refused.
        assertTrue(page.failures.isEmpty())
        page.scrollOffsets(offsets(4, 2, 0, id = "nope"))
        // An unknown scroller is recorded as a failure with a code and message, while the
        // malformed texts below become `scrollRejected` events with a reason.
        assertEquals("invalid_request" to "scroll offsets reference unknown scroll container 'nope'", page.failures.single())
        page.controller.receiveScrollOffsets("{\"sequence\": -1}")
        page.controller.receiveScrollOffsets("not json")
        assertEquals(
            listOf("applyScrollOffsets sequence must be a non-negative safe integer", "scroll offsets must be a JSON object"),
            page.events("scrollRejected").map { it.getString("reason") },
        )
    }

    @Test
    fun movingOffsetsAreProjectedFrameByFrameAndStop() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val (page, island) = scrolledPage()
        val t0 = SystemClock.uptimeMillis().toDouble()
        page.scrollOffsets(offsets(1, 1, 10).put("sentAt", t0))
        advance(16)
        page.scrollOffsets(offsets(2, 1, 20).put("sentAt", t0 + 16))
        val reported = page.host(island).translationY
        // Offset 20 gives (50 - 20) * 2 = 60 px.
        assertEquals(100f - 40f, reported, 0.5f)
        // 10 px per 16 ms, projected on the next frames ...
        advance(32)
        val projected = page.host(island).translationY
        assertTrue("$projected", projected < reported - 20f)
        // ... and for at most 66 ms past the last report: the last frame within it is at 80 ms.
        advance(200)
        // The projection adds 64 ms at 10 CSS px per 16 ms to the reported 20, giving 60 CSS px
        // and a translation of 100 - 120 = -20 px.
        assertEquals(100f - 2f * (20f + 64f * 10f / 16f), page.host(island).translationY, 0.5f)
    }

    @Test
    fun islandsHearWhenTheyLeaveAndComeBackToTheViewport() {
        val (page, island) = scrolledPage()
        assertEquals(listOf("visible=true"), island.calls.filter { it.startsWith("visible") })
        page.controller.receiveScrollOffsets(offsets(1, 1, 10).toString())
        // Offset 600 moves the island from CSS y 50 to -550, far above the 200 px tall scroller.
        page.controller.receiveScrollOffsets(offsets(2, 1, 600).toString())
        page.controller.receiveScrollOffsets(offsets(3, 1, 700).toString())
        page.controller.receiveScrollOffsets(offsets(4, 1, 0).toString())
        // Offset 10 and offset 700 add no call, so visibility is reported only when it flips.
        assertEquals(listOf("visible=true", "visible=false", "visible=true"), island.calls.filter { it.startsWith("visible") })
    }
}
