/*
 * Shows the whole path an app takes. It registers an island factory by type, binds a controller to
 * a WebView and its activity, and installs the scroll channel. It then sends the page's layout and
 * a create command, so the library places a host view over the WebView. A final tap on the
 * activity's content is routed by the library to the badge, whose click emits an event through the
 * sink into the controller's callback. `settle` runs after each step that posts work, since the
 * main looper only runs when it is idled.
 */
package io.ionic.libs.ionnativeislandslib.example

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import io.ionic.libs.ionnativeislandslib.NativeIsland
import io.ionic.libs.ionnativeislandslib.NativeIslandEventEmitting
import io.ionic.libs.ionnativeislandslib.NativeIslandsController
import io.ionic.libs.ionnativeislandslib.NativeIslandsRegistry
import io.ionic.libs.ionnativeislandslib.NativeIslandsScrollChannel
import io.ionic.libs.ionnativeislandslib.StandInBrowser
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's island: a coloured badge that tells the page when it is tapped. */
class BadgeIsland(context: Context) : NativeIsland, NativeIslandEventEmitting {
    /**
     * The host view the library places; the island only colours it and listens for clicks.
     */
    override val view = View(context)
    override var eventSink: ((event: String, detail: Map<String, Any>) -> Unit)? = null

    override fun create(properties: Map<String, Any?>) {
        // A missing or non-string color fails the cast, and Color.parseColor throws on a string it
        // cannot parse.
        val color = properties["color"] as String
        view.setBackgroundColor(Color.parseColor(color))
        // Nothing is emitted until the library has set [eventSink].
        view.setOnClickListener { eventSink?.invoke("tapped", mapOf("color" to color)) }
    }
}

/**
 * The plugin's part, hosted by Robolectric (which stands in for the device and its WebView; the
 * stand-in browser takes the web message listeners). Run it with
 * `mvn -B test -Dtest=NativeIslandsExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", shadows = [StandInBrowser.Feature::class, StandInBrowser.Compat::class], instrumentedPackages = ["androidx.webkit"])
class NativeIslandsExample {
    @Test
    fun run() {
        // The factory ignores its second argument and builds a fresh badge each time it is called.
        NativeIslandsRegistry.register("badge") { context, _ -> BadgeIsland(context) }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        val content = FrameLayout(activity).apply { addView(webView, FrameLayout.LayoutParams(400, 800)) }
        activity.setContentView(content)
        // Robolectric's WebView takes no frame from layout, so it is given one after each pass.
        fun settle() {
            shadowOf(Looper.getMainLooper()).idle()
            webView.right = 400
            webView.bottom = 800
        }
        settle()

        val controller = NativeIslandsController { name, payload -> println("event for the page: $name $payload") }
        controller.bind(webView, activity)
        controller.ensureContainer()
        // Hands scroll offset messages and direct messages from the listed origin to the
        // controller's two receivers.
        NativeIslandsScrollChannel.install(
            webView, "demo", setOf("https://localhost"), controller::receiveScrollOffsets, controller::receiveDirect,
        )
        println("channels: ${StandInBrowser.listeners.keys.sorted()}")

        val layout = JSONObject(
            """{"components": [{"id": "badge-1", "type": "badge", "rect": {"x": 20, "y": 40, "w": 100, "h": 50},
               "plane": "overlay", "active": true, "interactive": true, "coordinateSpace": "document",
               "scrollPath": [], "motionDependencies": []}],
               "order": ["badge-1"], "exclusions": {}, "cutouts": {}, "scrollContainers": []}""",
        )
        // At 2x the badge's CSS rect 20,40 sized 100 by 50 spans device 40..240 by 80..180.
        controller.submitLayout(layout, { code, message -> println("layout failed: $code $message") }) { ack ->
            println("layout acknowledged: $ack")
        }
        val create = JSONObject("""{"island": "badge-1", "islandType": "badge", "method": "create", "instance": 1, "params": {"color": "#3366ff"}}""")
        controller.submitCommand(create, { code, message -> println("create failed: $code $message") }) {
            println("create delivered")
        }
        settle()

        // The library's container is the view right after the WebView in `content`, and the newest
        // host is its last child.
        val host = content.getChildAt(content.indexOfChild(webView) + 1).let { container ->
            (container as FrameLayout).getChildAt(container.childCount - 1)
        }
        println("host placed at (${host.translationX}, ${host.translationY}) px, ${host.layoutParams.width} x ${host.layoutParams.height} px")

        // A tap on the badge reaches it through the library's touch routing; its event goes to the page.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // 100,120 px lies inside the badge's device span, so both events reach it and the UP
            // completes a click.
            content.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 120f, 0))
        }
        settle()
        // Runs only after the tap's queued work has been idled through.
        controller.dispose()
    }
}
