/*
 * Checks the Native Islands controller across its lifecycle: the launch snapshot saved early and
 * shown on the next Page, a reset failing queued work, pause and resume reaching islands, and
 * dispose removing everything. Each test builds a Page, drives its controller with layouts,
 * commands and host callbacks, then drains the main looper with idle or advance before asserting.
 * The assertions read island call logs, host view translations and collected failures. The launch
 * cache loads on a separate thread, so a test that reads a snapshot must wait for that thread
 * before it asserts.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The xhdpi qualifier gives a density of 2, so each CSS pixel in these layouts becomes two view
 * pixels in the asserted translations.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", instrumentedPackages = ["io.ionic.libs.ionnativeislandslib"])
class LifecycleTest {
    /**
     * Assertions compare the controller's rejection messages word for word, so changing the
     * wording there means changing these strings too.
     */
    private val reset = "Native Islands session was reset before this operation arrived."
    private val disposed = "Native Islands controller is disposed."

    /** Waits for the launch cache, which loads on its own thread, then shows what it posted. */
    private fun awaitLaunchCache() {
        // Polls every 5 ms until no live thread carries that name; idle then runs what it posted.
        // If the thread were renamed the loop would end at once and the assertions would race the
        // load.
        while (Thread.getAllStackTraces().keys.any { it.name == "NativeIslandsLaunchCache" }) Thread.sleep(5)
        idle()
    }

    @Test
    fun theLaunchSnapshotShowsOnTheNextLaunchAndIsAdopted() {
        val first = Page(types = listOf("card"))
        first.layout(layout(component("a", "card", rect(5, 5, 20, 20))).put("canvasColor", "#102030"))
        first.command("a", "card", "create", JSONObject().put("title", "saved"))
        // This second layout still falls inside the launch window, so its rect (10, 20) replaces
        // the first one in the snapshot.
        advance(1000)
        first.layout(layout(component("a", "card", rect(10, 20, 30, 40))).put("canvasColor", "#102030"))
        // Past the launch window nothing more is saved.
        advance(3000)
        // This layout comes 4000 ms in, so neither its rect nor its missing canvasColor reaches
        // the snapshot.
        first.layout(layout(component("a", "card", rect(90, 90, 30, 40))))

        val next = Page(types = listOf("card"))
        awaitLaunchCache()
        val shown = next.islands.single()
        assertEquals(mapOf("title" to "saved"), shown.created)
        // The saved rect (10, 20) at density 2 gives translation (20, 40).
        assertEquals(20f, next.host(shown).translationX)
        assertEquals(40f, next.host(shown).translationY)
        assertEquals(0xFF102030.toInt(), (next.underlay.background as ColorDrawable).color)
        // A reset while it shows keeps it; the first layout and create adopt it.
        next.controller.reset()
        idle()
        next.layout(layout(component("a", "card", rect(10, 20, 30, 40))))
        next.command("a", "card", "create", JSONObject().put("title", "live"))
        assertSame(shown, next.islands.single())
        // The filtered log shows the adopted island received an update in place of a second create
        // and was never destroyed.
        assertEquals(listOf("create", "update"), shown.calls.filter { it == "create" || it == "update" || it == "destroy" })
        assertEquals("live", shown.properties["title"])
    }

    @Test
    fun aSnapshotOfAnUnregisteredTypeMountsNothing() {
        val first = Page()
        val factory = first.register("gone")
        first.layout(layout(component("a", "gone", rect(5, 5, 20, 20))))
        // Unregistering after the layout leaves a saved snapshot whose type no longer has a
        // factory.
        NativeIslandsRegistry.unregister("gone", factory)
        val next = Page()
        awaitLaunchCache()
        // Both planes are counted, so an island mounted in either one would fail this check.
        assertEquals(0, next.underlay.childCount + next.container.childCount)
    }

    @Test
    fun resetFailsEarlierOperationsAndDestroysTheIslands() {
        val page = Page(types = listOf("card"))
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))))
        val old = page.islands.single()
        var answer: JSONObject? = null
        // This layout is queued before the reset and only runs on idle, so it is the earlier
        // operation the reset must fail.
        page.controller.submitLayout(layout(component("b", "card", rect(0, 0, 10, 10))), { c, m -> page.failures += c to m }) {}
        page.controller.submitReset(JSONObject(), { c, m -> page.failures += c to m }) { answer = it }
        idle()
        assertEquals(listOf("internal_error" to reset), page.failures)
        // The reset itself succeeds and answers with an empty object.
        assertEquals("{}", answer.toString())
        assertTrue(old.calls.contains("destroy"))
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))))
        // Laying out "a" again mounts a new island beside the destroyed one instead of reviving
        // it.
        assertEquals(2, page.islands.size)
    }

    @Test
    fun pauseAndResumeReachTheIslandsAndResumingRepositions() {
        val page = Page(types = listOf("card"))
        page.layout(layout(component("a", "card", rect(0, 100, 10, 10))))
        val a = page.islands.single()
        // An island mounted while the host is active gets resume.
        assertEquals(listOf("resume"), a.calls.filter { it == "pause" || it == "resume" })
        page.controller.onHostPause()
        page.layout(layout(component("a", "card", rect(0, 100, 10, 10)), component("b", "card", rect(0, 0, 10, 10))))
        val b = page.islands.last()
        // An island mounted during a pause gets only pause.
        assertEquals(listOf("pause"), b.calls.filter { it == "pause" || it == "resume" })
        page.webView.scrollTo(0, 50)
        page.controller.onHostResume()
        assertEquals(listOf("resume", "pause", "resume"), a.calls.filter { it == "pause" || it == "resume" })
        assertEquals(listOf("pause", "resume"), b.calls.filter { it == "pause" || it == "resume" })
        // Rect y 100 at density 2 is 200 px, and the 50 px scroll made while paused brings it to
        // 150 on resume.
        assertEquals(150f, page.host(a).translationY)
    }

    @Test
    fun disposeTearsEverythingDown() {
        val page = Page(types = listOf("card"))
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))))
        val underlay = page.underlay
        page.controller.dispose()
        // The frame keeps only the web view, the underlay is detached and the web view background
        // is white.
        assertEquals(listOf(page.webView), (0 until page.frame.childCount).map { page.frame.getChildAt(it) })
        assertNull(underlay.parent)
        assertEquals(Color.WHITE, (page.webView.background as ColorDrawable).color)
        assertTrue(page.islands.single().calls.contains("destroy"))
        // After dispose this layout is refused, which produces the single failure asserted below.
        page.layout(layout(component("a", "card", rect(0, 0, 10, 10))))
        var reply: JSONObject? = null
        page.controller.receiveDirect("{\"id\": 3, \"operation\": \"command\", \"payload\": {}}") { reply = JSONObject(it) }
        assertEquals(listOf("internal_error" to disposed), page.failures)
        assertEquals(disposed, reply!!.getJSONObject("error").getString("message"))
        // The error reply carries the request's id 3, so the sender can match it.
        assertEquals(3, reply!!.getInt("id"))
    }
}
