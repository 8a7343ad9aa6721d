/*
 * Checks that NativeIslandsScrollChannel registers its two web message listeners only when the
 * browser supports them, and limits them to normalized origins. StandInBrowser records listeners
 * and posts messages, so the test can see which names and origins were registered and what replies
 * came back. Scroll messages reach the controller's receiveScrollOffsets, and direct ones reach
 * receiveDirect, whose answer goes back to the sender.
 */
package io.ionic.libs.ionnativeislandslib

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBrowser.Feature::class, StandInBrowser.Compat::class], instrumentedPackages = ["androidx.webkit"])
class ScrollChannelTest {
    @Test
    fun bothChannelsListenForTheAllowedOriginsAndReplyToTheirSender() {
        val page = Page()
        StandInBrowser.listeners.clear()
        // Without support, install registers nothing and fails quietly.
        StandInBrowser.supported = false
        NativeIslandsScrollChannel.install(page.webView, "c", setOf("https://a.example"), page.controller::receiveScrollOffsets, page.controller::receiveDirect)
        assertTrue(StandInBrowser.listeners.isEmpty())

        StandInBrowser.supported = true
        val origins = setOf("https://a.example/app?x=1", "http://localhost:8100/", "no-scheme", "capacitor://localhost")
        NativeIslandsScrollChannel.install(page.webView, "c", origins, page.controller::receiveScrollOffsets, page.controller::receiveDirect)
        // Origins are cut down to scheme, host and port. Paths, queries and trailing slashes are
        // dropped, and an entry with no scheme is skipped.
        val expected = setOf("https://a.example", "http://localhost:8100", "capacitor://localhost")
        // The listener names end with the channel name passed to install.
        assertEquals(setOf("nativeIslandsScroll_c", "nativeIslandsDirect_c"), StandInBrowser.listeners.keys)
        assertTrue(StandInBrowser.listeners.values.all { it.first == expected })

        // Scroll messages count only from the main frame.
        StandInBrowser.post("nativeIslandsScroll_c", "{}", mainFrame = false)
        assertTrue(page.events.isEmpty())
        StandInBrowser.post("nativeIslandsScroll_c", "{}")
        assertEquals(listOf("scrollRejected"), page.events.map { it.first })
        val replies = StandInBrowser.post("nativeIslandsDirect_c", JSONObject().put("id", 4).put("operation", "nothing").put("payload", JSONObject()).toString())
        // Even an unknown operation gets a reply carrying the request's id 4.
        assertEquals(4, JSONObject(replies.single()).getInt("id"))
    }
}
