/*
 * Checks how touches over the WebView are routed: to the interactive island under the finger, in
 * that island's own coordinates, or else to the page. It also covers how drags inside an app
 * scroller pass between island, page and native scrolling. The scroll tests run on paused 16 ms
 * frames, move the finger with `Page.touch`, send page reports with `submit` and read the host's
 * translation. All values are device px at xhdpi, 2 per CSS px.
 */
package io.ionic.libs.ionnativeislandslib

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import android.os.SystemClock
import android.view.View
import android.view.ViewConfiguration
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", instrumentedPackages = ["io.ionic.libs.ionnativeislandslib"])
class TouchTest {
    @Test
    fun touchesReachTheIslandUnderThemOrThePage() {
        val page = Page()
        page.register("card")
        val exclusion = JSONObject().put("rect", rect(100, 10, 20, 20)).put("coordinateSpace", "document").put("scrollPath", JSONArray())
        page.layout(
            layout(
                component("i", "card", rect(10, 10, 50, 50), plane = "overlay"),
                component("n", "card", rect(100, 100, 50, 50), plane = "overlay", interactive = false),
                component("e", "card", rect(100, 10, 50, 50), plane = "overlay"),
                component("v", "card", rect(0, 220, 50, 50), plane = "overlay", scrollPath = listOf("s")),
                scrollContainers = JSONArray().put(scroller("s").put("rect", rect(0, 200, 100, 200))),
            ).put("exclusions", JSONObject().put("e", JSONArray().put(exclusion))),
        )
        // The destructuring relies on `islands` keeping the order of the layout's components.
        val (i, n, e, v) = page.islands
        page.touch(ACTION_DOWN, 40, 50)
        page.touch(ACTION_UP, 42, 50)
        // Island `i` starts at device 20,20, so the touch at 40,50 arrives as 20,30.
        assertEquals(listOf("DOWN@20,30", "UP@22,30"), i.touches)
        // Beside every island, on a non-interactive island, or on an excluded part: the page.
        for ((x, y) in listOf(350 to 700, 250 to 250, 210 to 30, 280 to 100)) {
            page.touch(ACTION_DOWN, x, y)
            page.touch(ACTION_UP, x, y)
        }
        // 250,250 lies on the non-interactive `n` (device 200..300) and 210,30 lies in `e`'s
        // exclusion (device 200..240 by 20..60). 280,100 is on `e` but outside the exclusion, so
        // only three of the four pairs reach the page.
        assertEquals(listOf("DOWN@350,700", "UP@350,700", "DOWN@250,250", "UP@250,250", "DOWN@210,30", "UP@210,30"), page.webTouches)
        assertTrue(n.touches.isEmpty())
        // `e` starts at device 200,20, so 280,100 arrives as 80,80.
        assertEquals(listOf("DOWN@80,80", "UP@80,80"), e.touches)

        // A vertical drag in a vertical scroller goes to the page ...
        page.webTouches.clear()
        page.touch(ACTION_DOWN, 50, 480)
        page.touch(ACTION_MOVE, 50, 520)
        // `v` sits at device y 440, so 480 is local 40. The 40 px vertical move cancels the island
        // at its last point and hands the down and the move to the page.
        assertEquals(listOf("DOWN@50,40", "CANCEL@50,40"), v.touches)
        assertEquals(listOf("DOWN@50,480", "MOVE@50,520"), page.webTouches)
        page.touch(ACTION_UP, 50, 520)
        // ... unless the island claimed it.
        v.claim = true
        page.touch(ACTION_DOWN, 50, 480)
        page.touch(ACTION_MOVE, 50, 520)
        assertEquals(listOf("DOWN@50,40", "MOVE@50,80"), v.touches.drop(2))
        // The page gained only the earlier UP, so it still holds 3 entries.
        assertEquals(3, page.webTouches.size)
    }

    /**
     * Stamps each report with the current uptime as its send time.
     */
    private fun Page.submit(report: JSONObject) = scrollOffsets(report.put("sentAt", SystemClock.uptimeMillis().toDouble()))

    /** A page on paused frames with one non-interactive island in the app's scroller `s`. */
    private fun scrollerPage(scroller: JSONObject): Pair<Page, View> {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val page = Page(types = listOf("card"))
        page.layout(
            layout(
                component("v", "card", rect(0, 220, 50, 400), plane = "overlay", interactive = false, scrollPath = listOf("s")),
                scrollContainers = JSONArray().put(scroller.put("rect", rect(0, 200, 100, 200))),
            ).put("layoutSeq", 1).put("offsetSeq", 0).put("sentAt", SystemClock.uptimeMillis().toDouble()),
        )
        // Before any offset arrives the island sits at CSS y 220, which is device 440.
        return page to page.host(page.islands.single())
    }

    @Test
    fun aDragOnAnAppScrollerIsDrivenNativelyThenFlingsAndHandsBack() {
        val (page, host) = scrollerPage(scroller("s"))
        advance(160)
        // Finger travel past the slop moves the scroller by half as many CSS px (2x density).
        val past = 500 - ViewConfiguration.get(page.activity).scaledTouchSlop
        page.touch(ACTION_DOWN, 50, 500)
        advance(16)
        // Past the slop the drag starts; the page's report confirms it.
        page.touch(ACTION_MOVE, 50, past - 28)
        page.submit(offsets(1, 1, 14))
        // Travel of slop + 28 px moves the scroller 14 CSS px, so the island is at 440 - 28.
        assertEquals(440f - 28f, host.translationY)
        // From then on the island follows the finger before the page reports.
        advance(16)
        page.touch(ACTION_MOVE, 50, past - 68)
        assertEquals(440f - 68f, host.translationY)
        advance(16)
        page.touch(ACTION_MOVE, 50, past - 128)
        page.touch(ACTION_UP, 50, past - 128)
        // A fast release flings on.
        advance(96)
        // At release the island is 128 px up, and the fling carries it at least 20 px further
        // within 96 ms.
        assertTrue("${host.translationY}", host.translationY < 440f - 128f - 20f)
        // The page settles: its offset takes over after a short blend.
        page.submit(offsets(2, 1, 100).put("settled", true))
        advance(160)
        // The settled offset 100 puts the island at (220 - 100) * 2 = 240 px.
        assertEquals(240f, host.translationY)
    }

    @Test
    fun theFingerVelocitySeedsTheScrollProjection() {
        // Both axes scroll, so the finger is not driven natively: the page's projection moves the island.
        val (page, host) = scrollerPage(scroller("s").put("contentWidth", 500))
        advance(320)
        page.touch(ACTION_DOWN, 50, 500)
        for (y in listOf(480, 460, 440)) {
            advance(16)
            page.touch(ACTION_MOVE, 50, y)
        }
        // The finger rose 20 px, or 10 CSS px, every 16 ms, so the vertical velocity is 10 / 16 =
        // 0.625 CSS px per ms.
        assertEquals(0.625f, (page.container as NativeIslandsContainer).fingerScrollVelocity("s")!!.second, 0.01f)
        // A first report of movement from rest carries on at the finger's speed.
        page.submit(offsets(1, 1, 10))
        assertEquals(440f - 20f, host.translationY)
        advance(32)
        // Two frames later the offset is 10 + 32 * 0.625 = 30 CSS px, so the island is at 440 - 60
        // = 380 px, within 2 px.
        assertEquals(440f - 2f * (10f + 32f * 0.625f), host.translationY, 2f)
    }
}
