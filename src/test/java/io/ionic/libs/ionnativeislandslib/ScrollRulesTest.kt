/*
 * Checks the state machines behind scrolling, one at a time. NIOffsetSession holds reports that
 * arrive before their layout generation. NIInnerScrollState validates offset batches and maps
 * rects through nested scrollers. followScrollOffsets and projectScrollOffsets carry velocity
 * forward in time. The drive, drag and fling models decide when native input drives a scroller and
 * when a report ends that drive. Each case traces small numbers through a single rule.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules scrolling rests on: holding offsets, scroller state, following, driving and flinging. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class ScrollRulesTest {
    /**
     * A report holding one offset for a single scroller at (0, y).
     */
    private fun report(sequence: Long, layoutSeq: Long, y: Float, id: String = "s", sentAt: Double? = null, settled: Boolean = false) =
        NIOffsetReport(sequence, layoutSeq, listOf(NIScrollOffset(id, 0f, y)), null, sentAt, settled)

    @Test
    fun offsetSessionHoldsTheLatestFutureReportAndDrainsItOnce() {
        val page = Page()
        page.register("card")
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10)), scrollContainers = JSONArray().put(scroller("s"))).put("layoutSeq", 3).put("offsetSeq", 0))
        val container = page.container as NativeIslandsContainer
        val followed = mutableListOf<NIOffsetReport>()
        val errors = mutableListOf<Pair<List<String>, String>>()
        // The follow callback records each report it applies and returns the report's own offsets,
        // while the error callback collects unknown ids with their message.
        val session = NIOffsetSession({ followed += it; it.offsets }, { ids, message -> errors += ids to message })
        var completed = 0
        val failures = mutableListOf<String>()
        // Every delivery completes, including one that is only held.
        fun deliver(report: NIOffsetReport, to: NativeIslandsContainer?) = session.deliver(report, to, { _, m -> failures += m }) { completed++ }

        // The first adopt fixes the format, and a conflicting one is refused.
        assertTrue(session.adopt(true))
        assertFalse(session.adopt(false))
        // Without a container the later of (layoutSeq, sequence) is held.
        deliver(report(5, 3, 10f), null)
        deliver(report(4, 3, 20f), null)
        deliver(report(1, 4, 30f), container)
        assertTrue(session.holding)
        assertEquals(3, completed)
        session.drain(container)
        assertTrue(followed.isEmpty() && session.holding)
        // A held report older than the container's generation is dropped; one for it is drained, once.
        session.clear()
        session.adopt(true)
        // Generation 2 is older than the container's 3, so draining drops it without following.
        deliver(report(1, 2, 40f), null)
        session.drain(container)
        assertTrue(followed.isEmpty())
        assertFalse(session.holding)
        deliver(report(5, 3, 10f), null)
        session.drain(container)
        assertEquals(listOf(10f), followed.map { it.offsets.single().y })
        assertFalse(session.holding)
        session.drain(container)
        assertEquals(1, followed.size)
        // A drained report that no longer fits is reported for each of its ids.
        deliver(report(9, 3, 1f, id = "gone"), null)
        session.drain(container)
        // The error names the scroller id that is missing from the container.
        assertEquals(listOf("gone") to "scroll offsets reference unknown scroll container 'gone'", errors.single())
        // The format is fixed for the session.
        deliver(report(10, -1, 1f), container)
        assertEquals("scroll offsets must use the same generation format as this session", failures.single())
    }

    @Test
    fun innerScrollStateAppliesNewerBatchesAndStepsWithinRange() {
        val state = NIInnerScrollState()
        val outer = NIScrollContainer("o", IslandRect(0f, 0f, 100f, 100f, NICornerRadii.SQUARE), 100f, 300f, 0f, 0f)
        val inner = NIScrollContainer("i", IslandRect(0f, 50f, 100f, 50f, NICornerRadii.SQUARE), 100f, 100f, 0f, 0f, scrollPath = listOf("o"), linear = NIPlaneMap(1f, 0f, 0f, 2f))
        state.replaceTopology(listOf(outer, inner), baselineSequence = 4)
        // A batch must be newer than the baseline 4.
        assertEquals(NIScrollOffsetResult.Stale, state.apply(4, listOf(NIScrollOffset("o", 0f, 10f))))
        // One unknown id or one NaN offset makes the whole batch invalid.
        assertTrue(state.apply(5, listOf(NIScrollOffset("o", 0f, 10f), NIScrollOffset("x", 0f, 1f))) is NIScrollOffsetResult.Invalid)
        assertTrue(state.apply(5, listOf(NIScrollOffset("o", Float.NaN, 0f))) is NIScrollOffsetResult.Invalid)
        assertEquals(NIScrollOffsetResult.Applied, state.apply(5, listOf(NIScrollOffset("o", 0f, 10f), NIScrollOffset("i", 0f, 5f))))
        // Drawn offsets go through the linear map: the inner one moves twice its offset.
        val rect = IslandRect(0f, 80f, 10f, 10f, NICornerRadii.SQUARE)
        // 80 minus the outer offset of 10, minus the inner offset of 5 doubled, gives 60.
        assertEquals(80f - 10f - 10f, state.translate(rect, listOf("o", "i")).y)
        // The inner scrollport at y 50 moves up by the outer offset of 10.
        assertEquals(listOf(40f), state.scrollports(listOf("i")).map { it.rect.y })
        // Steps clamp into the range (75 for the inner scroller); an unmoved or unknown one is left out.
        assertEquals(setOf("i"), state.step(listOf(NIScrollOffset("i", 0f, 500f), NIScrollOffset("o", 0f, 10f), NIScrollOffset("x", 0f, 1f))))
        assertEquals(75f, state.container("i")!!.offsetY)
        // When both scrollers match, the inner one is picked over its ancestor.
        assertEquals("i", state.scrollableAt { true }!!.id)
    }

    @Test
    fun followedOffsetsCarryTheirVelocityForward() {
        val motions = HashMap<String, NIScrollMotion>()
        val ends = mapOf("s" to (0f to 100f))
        fun follow(y: Float, at: Double?, now: Double? = null, settled: Boolean = false, finger: (String) -> Pair<Float, Float>? = { null }) =
            followScrollOffsets(listOf(NIScrollOffset("s", 0f, y)), at, settled, now, motions, ends, finger).single().y
        // The first report only seeds the motion, and the next gives 10 px in 10 ms.
        follow(0f, 0.0)
        assertEquals(10f, follow(10f, 10.0, now = 10.0))
        // 1 px per ms, projected at most 66 ms ahead and kept within the range.
        assertEquals(30f, follow(20f, 20.0, now = 30.0))
        // Projected to 500 ms, the 66 ms cap gives 20 + 66 = 86.
        assertEquals(86f, projectScrollOffsets(500.0, motions, ends, listOf("s")).single().y)
        // 70 px in 10 ms gives 7 px/ms, and 30 ms ahead overshoots, so the result is clamped to
        // 100.
        assertEquals(100f, follow(90f, 30.0, now = 60.0))
        // Projection holds until 30 + 66 = 96 ms.
        assertTrue(projects(motions.getValue("s"), 96.0))
        assertFalse(projects(motions.getValue("s"), 97.0))
        // Settling, a long pause or an untimed report stop it.
        follow(90f, 40.0, settled = true)
        assertFalse(motions.getValue("s").moving)
        // From rest, the finger's velocity is taken where it agrees with the movement.
        follow(95f, 45.0) { 0.5f to 3f }
        assertEquals(3f, motions.getValue("s").vy)
        // A gap of 255 ms between reports stops the motion.
        follow(95f, 300.0)
        assertFalse(motions.getValue("s").moving)
        // The finger moves down while the offset falls from 95 to 90, so its velocity is refused.
        follow(90f, 301.0) { 0f to 3f }
        assertFalse(motions.getValue("s").moving)
        // An untimed report returns the offset as given and drops the entry.
        assertEquals(90f, follow(90f, null, now = 400.0))
        assertNull(motions["s"])
    }

    @Test
    fun drivenTrailsAndDragsConfirmOrEndTheDrive() {
        val trail = NIDrivenOffsets(0.0, 0f)
        trail.add(16.0, 10f)
        trail.add(32.0, 20f)
        // At 30 ms, 21.5 is accepted and 25 is not. 5 at 60 ms is refused, while 20 long after the
        // last point is accepted.
        assertTrue(trail.fits(21.5f, 30.0))
        assertFalse(trail.fits(25f, 30.0))
        assertFalse(trail.fits(5f, 60.0))
        assertTrue(trail.fits(20f, 1000.0))

        // The finger goes down at y 100 over base offset 50, with range end 200, scale 2 and slop
        // 10.
        fun drag() = NIDragModel("s", vertical = true, downX = 0f, downY = 100f, base = 50f, end = 200f, scale = 2f, slop = 10f, downAtMs = 0.0)
        val confirmed = drag()
        // A 5 px move stays inside the slop. The 20 px move starts the drag, but it returns
        // nothing until a report confirms it.
        assertNull(confirmed.move(0f, 95f, 10.0))
        assertNull(confirmed.move(0f, 80f, 20.0))
        assertTrue(confirmed.started)
        assertTrue(confirmed.check(50f, 20.0))
        assertFalse(confirmed.driving)
        assertTrue(confirmed.check(55f, 20.0))
        // Confirmed at 55 with the finger at y 80, a 20 px move halved by the scale gives 65.
        assertEquals(65f, confirmed.move(0f, 60f, 30.0))
        // Across the axis, or a report off the trail, ends it for good.
        val across = drag()
        assertNull(across.move(20f, 95f, 10.0))
        assertNull(across.move(0f, 60f, 20.0))
        assertFalse(across.started)
        val missed = drag()
        missed.move(0f, 80f, 20.0)
        // A report of 90 is off the trail, so the drive ends and later moves return null.
        assertFalse(missed.check(90f, 20.0))
        assertNull(missed.move(0f, 60f, 30.0))
        // At the end of its range a drag toward it is refused.
        val atEnd = NIDragModel("s", true, 0f, 100f, 0f, 200f, 2f, 10f, 0.0)
        // With the base at 0, a downward move would push past the end of the range, so the drag
        // never starts.
        assertNull(atEnd.move(0f, 130f, 10.0))
        assertFalse(atEnd.started)
    }

    @Test
    fun flingsDecelerateAlongTheirCurveAndStopAtTheEnd() {
        val curve = NIFlingCurve(0f, 2000f)
        assertEquals(0f to 0f, curve.at(0.0))
        val early = curve.at(0.1)!!.second
        val later = curve.at(0.2)!!.second
        assertTrue(early > 0f && later > early && later - early < early)
        assertNull(curve.at(100.0))
        // A zero velocity produces no motion, and so does a time long after the curve has stopped.
        assertNull(NIFlingCurve(0f, 0f).at(0.1))

        // A flick up (negative along) raises the offset until it reaches the end of the range.
        val fling = NIFlingModel("s", true, lift = 100f, end = 150f, cssPerDip = 1f, along = -2000f, across = 0f, lastScrollNanos = 0L, liftAtMs = 0.0)
        var frame = 0L
        // Thirty frames at about 60 Hz, each passed as nanoseconds and as milliseconds.
        val offsets = generateSequence { frame += 16_666_667L; fling.advance(frame, frame / 1e6) }.take(30).toList()
        assertTrue(offsets.zipWithNext().all { (a, b) -> b >= a })
        assertEquals(150f, offsets.last())
        assertFalse(fling.running)
        // The third frame's offset fits at its own time, but an offset 30 lower at 200 ms does
        // not.
        assertTrue(fling.check(offsets[2], 3 * 16.666))
        assertFalse(fling.check(offsets[2] - 30f, 200.0))

        val still = NIFlingModel("s", true, 10f, 150f, 1f, 0f, 0f, 0L, 0.0)
        assertFalse(still.running)
        // With no velocity, it stays at the lift offset of 10.
        assertEquals(10f, still.advance(16_000_000L, 16.0))
    }

    @Test
    fun flingVelocityFitsTheRecentStroke() {
        val velocity = NIFlingVelocity()
        for (i in 0..5) velocity.add(i * 10_000_000L, 0f, i * 20f)
        // 20 px every 10 ms is 2000 px/s.
        assertEquals(2000f, velocity.velocity().second, 1f)
        // A pause of 40 ms starts a new stroke; a rest of 80 ms before lifting is a hold.
        velocity.add(100_000_000L, 0f, 100f)
        assertEquals(0f, velocity.velocity().second)
        velocity.add(110_000_000L, 5f, 100f)
        // 5 px across in 10 ms is 500 px/s.
        assertEquals(500f, velocity.velocity().first, 1f)
        velocity.lift(150_000_000L)
        // Lifting 40 ms after the last sample keeps the velocity, but lifting 80 ms after it gives
        // zero.
        assertEquals(500f, velocity.velocity().first, 1f)
        velocity.lift(190_000_000L)
        assertEquals(0f to 0f, velocity.velocity())
    }
}
