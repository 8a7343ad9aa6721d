/*
 * Checks the pure rules that motions and touch routing depend on, without any views. It covers
 * keyframe sampling under delay, direction, iterations, playback rate and scroll timelines, as
 * well as the easing curves. It also covers composing and inverting plane maps, touch handoff
 * thresholds and the ownership of a gesture stream. Every expected number follows from the small
 * inputs built here.
 */
package io.ionic.libs.ionnativeislandslib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules motions and touch routing rest on: timing, easing, plane maps and gesture ownership. */
class MotionRulesTest {
    /**
     * Builds a linear translate from x 0 to x 100 with a fixed 100.0 in the constructor, so a
     * sample at 25 lands a quarter of the way. Only the named parameters vary between cases.
     */
    private fun animation(
        direction: String = "normal",
        iterations: Double = 1.0,
        delay: Double = 0.0,
        playbackRate: Double = 1.0,
        easing: NIEasing = NIEasing.Linear,
        timeline: NIMotionTimeline? = null,
    ) = NIMotionAnimation(
        NIMotionChannel.TRANSLATE,
        listOf(NIMotionKeyframe(0.0, doubleArrayOf(0.0, 0.0), NIEasing.Linear), NIMotionKeyframe(1.0, doubleArrayOf(100.0, 0.0), NIEasing.Linear)),
        easing, delay, 100.0, iterations, 0.0, direction, 0.0, playbackRate, 0.0, timeline,
    )

    /**
     * Reads only the first component of the sampled value.
     */
    private fun NIMotionAnimation.x(at: Double) = valueAt(at)[0]

    @Test
    fun animationsFollowTheirTimingDirectionAndEasing() {
        // The sample at 500 is clamped to the end value. With a delay of 50, a sample at 40 holds
        // the start. Reversed, a sample at 25 gives 75.
        assertEquals(25.0, animation().x(25.0), 1e-9)
        assertEquals(100.0, animation().x(500.0), 1e-9)
        assertEquals(0.0, animation(delay = 50.0).x(40.0), 1e-9)
        assertEquals(75.0, animation(direction = "reverse").x(25.0), 1e-9)
        // Alternating: the second iteration runs backwards and ends where it began.
        assertEquals(75.0, animation(direction = "alternate", iterations = 2.0).x(125.0), 1e-9)
        assertEquals(0.0, animation(direction = "alternate", iterations = 2.0).x(200.0), 1e-9)
        assertEquals(100.0, animation(direction = "alternate-reverse", iterations = 2.0).x(200.0), 1e-9)
        // The end is exclusive: 99 still runs, while 100 does not.
        assertTrue(animation().runsAfter(NIMotionTime(99.0)))
        assertFalse(animation().runsAfter(NIMotionTime(100.0)))
        assertTrue(animation(iterations = Double.POSITIVE_INFINITY).runsAfter(NIMotionTime(1e9)))
        // A playback rate of -1 maps time 50 to local time -50.
        assertEquals(-50.0, animation(playbackRate = -1.0).localTime(NIMotionTime(50.0)), 1e-9)
        // A scroll timeline never runs on its own; it reads its scroller's percent, or the sampled time.
        val timeline = NIMotionTimeline("s", true, 100.0, 300.0)
        val scrolled = animation(timeline = timeline)
        assertFalse(scrolled.runsAfter(NIMotionTime(50.0)))
        // The timeline spans 100 to 300, so a scroller at 150 gives (150 - 100) / 200 = 25% of the
        // duration of 100.
        assertEquals(25.0, scrolled.localTime(NIMotionTime(0.0) { 150.0 }), 1e-9)
        assertEquals(0.0, scrolled.localTime(NIMotionTime(70.0)), 1e-9)

        val ease = NIEasing.CubicBezier(0.25, 0.1, 0.25, 1.0)
        assertEquals(0.8024, ease.apply(0.5), 1e-3)
        assertEquals(0.0, ease.apply(0.0), 1e-9)
        // The eased progress 0.8024 at the halfway point gives an x of about 80.24.
        assertEquals(80.24, animation(easing = ease).x(50.0), 0.1)
        // Past its ends the curve extends along its end tangents.
        assertEquals(-0.04, ease.apply(-0.1), 1e-9)
        // With 4 steps at 0.5: end gives 2/4, start gives 3/4, both uses 5 levels for 3/5, and
        // none uses 3 intervals for 2/3.
        assertEquals(listOf(0.5, 0.75, 0.6, 2.0 / 3.0), listOf("end", "start", "both", "none").map { NIEasing.Steps(4, it).apply(0.5) })
        val points = NIEasing.Points(doubleArrayOf(0.0, 0.5, 1.0, 1.0), doubleArrayOf(0.0, 0.8, 1.0, 1.0))
        // 0.25 lies halfway up the first segment (0 to 0.8), giving 0.4. Past 1.0 the repeated
        // last point is skipped, so the slope 0.4 of the segment from (0.5, 0.8) to (1, 1) gives
        // 1.2 at 1.5.
        assertEquals(0.4, points.apply(0.25), 1e-9)
        assertEquals(0.9, points.apply(0.75), 1e-9)
        assertEquals(1.2, points.apply(1.5), 1e-9)
    }

    @Test
    fun planeMapsComposeAndInvert() {
        val map = NIPlaneMap(2f, 0f, 0f, 3f, 10f, 20f)
        val inverse = map.inverted()!!
        assertEquals(5f, inverse.mapX(map.mapX(5f, 7f), map.mapY(5f, 7f)), 1e-5f)
        assertEquals(7f, inverse.mapY(map.mapX(5f, 7f), map.mapY(5f, 7f)), 1e-5f)
        // The two extra values make the map projective, and its inverse still recovers (50, 80)
        // within 1e-3.
        val perspective = NIPlaneMap(1f, 0.2f, 0.1f, 1f, 3f, 4f, 0.001f, 0.002f)
        val back = perspective.inverted()!!
        val x = perspective.mapX(50f, 80f)
        val y = perspective.mapY(50f, 80f)
        assertEquals(50f, back.mapX(x, y), 1e-3f)
        assertEquals(80f, back.mapY(x, y), 1e-3f)
        assertEquals(7f, (map * inverse).mapY(5f, 7f), 1e-4f)
        // The right operand applies first: scaling x by 2 and then mapping gives 4x + 10, and the
        // translation stays unscaled.
        assertEquals(NIPlaneMap(4f, 0f, 0f, 6f, 10f, 20f), map * NIPlaneMap.scale(2f, 2f))
        // The determinant 1*4 - 2*2 is zero, so there is no inverse.
        assertNull(NIPlaneMap(1f, 2f, 2f, 4f).inverted())
    }

    @Test
    fun gesturesHandOffAndStayWithTheirOwner() {
        // A 20 px vertical move past the threshold of 10 hands off only when scrollsY is set. A
        // move under 10 on both axes never hands off.
        assertTrue(NITouchHandoff.shouldHandOff(0f, 20f, 10f, scrollsX = false, scrollsY = true))
        assertFalse(NITouchHandoff.shouldHandOff(0f, 20f, 10f, scrollsX = true, scrollsY = false))
        assertFalse(NITouchHandoff.shouldHandOff(5f, 8f, 10f, scrollsX = true, scrollsY = true))
        // A diagonal tie counts as vertical for scrolling, as either axis for edges.
        assertFalse(NITouchHandoff.shouldHandOff(20f, 20f, 10f, scrollsX = true, scrollsY = false))
        assertTrue(NITouchHandoff.leavesEdge(20f, 20f, 10f, acrossX = true, acrossY = false))

        val route = NIGestureRouteState<String>()
        // DOWN on a target makes it the owner and consumes the event, and a later MOVE goes to
        // that owner without naming it again.
        assertEquals(NIGestureRouteState.Route("island", true), route.route(NIGestureRouteState.Action.DOWN, "island"))
        assertEquals("island", route.route(NIGestureRouteState.Action.MOVE).target)
        route.handOff("page")
        // Only the current owner can detach, and after handOff that owner is the page.
        assertFalse(route.detach("island"))
        assertTrue(route.detach("page"))
        // Detached: still consumed, but nobody gets it, until the stream ends.
        assertEquals(NIGestureRouteState.Route<String>(null, true), route.route(NIGestureRouteState.Action.UP))
        assertEquals(NIGestureRouteState.Route<String>(null, false), route.route(NIGestureRouteState.Action.MOVE))
        assertEquals(NIGestureRouteState.Route<String>(null, false), route.route(NIGestureRouteState.Action.DOWN, null))
    }
}
