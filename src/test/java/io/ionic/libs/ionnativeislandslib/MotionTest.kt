/*
 * Runs motions from layout messages through frames on the main looper and checks the transforms
 * they leave on island host views. The helpers build the JSON the controller reads: two-keyframe
 * animations grouped into motions by id, and components that name their motions in motionPath. One
 * test steps a paused Choreographer through time-based translate, opacity and scale, and checks
 * that nothing stays scheduled afterwards. The other drives a motion from a scroll timeline
 * through receiveScrollOffsets and a drag through a touch.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent.ACTION_DOWN
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Builds one animation that runs from the from values to the to values over duration ms, starting
 * at startTime, with a single normal-direction iteration.
 */
fun animation(channel: String, from: List<Number>, to: List<Number>, startTime: Double, duration: Number = 1000): JSONObject = JSONObject()
    .put("channel", channel)
    .put("keyframes", JSONArray().put(JSONObject().put("offset", 0).put("value", JSONArray(from))).put(JSONObject().put("offset", 1).put("value", JSONArray(to))))
    .put("delay", 0).put("duration", duration).put("iterations", 1).put("iterationStart", 0).put("direction", "normal")
    .put("startTime", startTime).put("playbackRate", 1).put("sampledTime", 0)

fun motion(id: String, vararg animations: JSONObject): JSONObject = JSONObject().put("id", id).put("animations", JSONArray(animations.toList()))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", instrumentedPackages = ["io.ionic.libs.ionnativeislandslib"])
class MotionTest {
    @Test
    fun motionsMoveFadeAndScaleIslandsFrameByFrame() {
        // A paused Choreographer with a 16 ms frame delay makes each advance step whole frames, so
        // mid-motion values land within the asserted tolerances.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val page = Page()
        page.register("card")
        val t0 = SystemClock.uptimeMillis().toDouble()
        // Each named motion gets an origin of (0, 0), one per motionPath entry.
        fun moving(id: String, x: Int, vararg path: String) =
            component(id, "card", rect(x, 10, 20, 10), plane = "overlay").put("motionPath", JSONArray(path.toList()))
                .put("motionOrigins", JSONArray(path.map { JSONArray(listOf(0, 0)) }))
        page.layout(
            layout(moving("a", 0, "slide"), moving("b", 30, "fade"), moving("c", 60, "grow"))
                .put("sentAt", t0)
                .put(
                    "motions",
                    JSONArray()
                        .put(motion("slide", animation("translate", listOf(0, 0), listOf(100, 0), t0)))
                        .put(motion("fade", animation("opacity", listOf(1), listOf(0), t0)))
                        .put(motion("grow", animation("scale", listOf(20, 10), listOf(40, 20), t0))),
                ),
        )
        val (a, b, c) = page.islands.map { page.host(it) }
        assertEquals(0f, a.translationX)
        advance(496)
        // About halfway through: x reaches 50 CSS, or about 100 px. Opacity is near 0.5. Width is
        // near 30 CSS, or 60 px, while c keeps its 60 CSS (120 px) offset.
        assertEquals(100f, a.translationX, 4f)
        assertEquals(0.5f, (b as ViewGroup).getChildAt(0).alpha, 0.02f)
        assertEquals(60f, c.layoutParams.width.toFloat(), 2f)
        assertEquals(120f, c.translationX)
        // At 1104 ms every motion has ended and holds its final value: 100 CSS (200 px), opacity 0
        // and width 40 CSS (80 px).
        advance(608)
        assertEquals(200f, a.translationX)
        assertEquals(0f, (b as ViewGroup).getChildAt(0).alpha)
        assertEquals(80, c.layoutParams.width)
        // Nothing runs once every motion is done.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun scrollTimelinesAndDragsFollowTheirSource() {
        val page = Page()
        page.register("card")
        // The island moves 0 to 100 down as scroller "s" goes from 0 to 100 on y.
        val parallax = animation("translate", listOf(0, 0), listOf(0, 100), 0.0, duration = 100)
            .put("timeline", JSONObject().put("scroller", "s").put("axis", "y").put("start", 0).put("end", 100))
        // A drag motion has no animations; its axis and at point decide how a touch moves the
        // island.
        val drag = JSONObject().put("id", "drag").put("animations", JSONArray())
            .put("drag", JSONObject().put("axis", "y").put("at", JSONArray(listOf(0, 100))))
        page.layout(
            layout(
                component("p", "card", rect(0, 10, 20, 10), plane = "overlay", interactive = false).put("motionPath", JSONArray().put("parallax")),
                component("d", "card", rect(50, 10, 20, 10), plane = "overlay", interactive = false).put("motionPath", JSONArray().put("drag")),
                scrollContainers = JSONArray().put(scroller("s")),
            ).put("sentAt", SystemClock.uptimeMillis().toDouble()).put("layoutSeq", 1).put("offsetSeq", 0)
                .put("motions", JSONArray().put(motion("parallax", parallax)).put(drag)),
        )
        val (p, d) = page.islands.map { page.host(it) }
        // At offset 0 only the rect's y of 10 CSS, 20 px, remains.
        assertEquals(20f, p.translationY)
        page.controller.receiveScrollOffsets(offsets(1, 1, 50).put("settled", true).toString())
        // An offset of 50 is half the timeline, which adds 50 CSS (100 px) to the 20.
        assertEquals(120f, p.translationY)
        // A touch 50 CSS px below the drag's point moves the island by as much.
        page.touch(ACTION_DOWN, 300, 300)
        // 300 px is 150 CSS, which is 50 below the point at 100, so 100 px is added to the 20.
        assertEquals(120f, d.translationY)
    }
}
