/*
 * Checks, at 2x density, that a first layout stacks the underlay below the WebView and the island
 * container above it. It also checks that an underlay island's host is the rect scaled to px, and
 * that the acknowledgement reports held offsets.
 */
package io.ionic.libs.ionnativeislandslib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AttachTest {
    @Test
    fun layoutPlacesAnUnderlayIslandBesideTheWebView() {
        val page = Page()
        page.register("card")
        val ack = page.layout(layout(component("a", "card", rect(10, 20, 100, 50))))

        val index = page.frame.indexOfChild(page.webView)
        assertEquals(index + 1, page.frame.indexOfChild(page.container))
        assertEquals(index - 1, page.frame.indexOfChild(page.underlay))
        val island = page.islands.single()
        val host = page.host(island)
        assertSame(page.underlay, host.parent)
        // 2x density: the rect in px, the underlay host 2 px larger.
        assertEquals(20f, host.translationX)
        assertEquals(40f, host.translationY)
        assertEquals(202, host.layoutParams.width)
        assertEquals(102, host.layoutParams.height)
        assertEquals(202, island.view.width)
        assertTrue(ack!!.getBoolean("heldOffsets"))
    }
}
