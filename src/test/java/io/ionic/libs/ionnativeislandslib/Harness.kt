/*
 * Gives the Robolectric tests a page: an Activity whose content FrameLayout holds a WebView, a
 * NativeIslandsController bound to both, a registry factory that makes recording TestIslands, and
 * JSON builders for the envelopes the controller reads. Each submit helper runs the main looper
 * afterwards, so posted work and frames are done before a test asserts. It then sets the WebView's
 * bounds again by hand. Refusals and events sent to the page are kept in lists for the tests to
 * inspect.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent

/** Runs what is posted to the main looper, frames included. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** An island the tests register: it records what the library tells it. */
class TestIsland(context: Context) : NativeIsland, NativeIslandEventEmitting {
    override val view: View = View(context)
    override var eventSink: ((event: String, detail: Map<String, Any>) -> Unit)? = null
    // Each lifecycle and handler call appends its name here, such as "create" or "visible=true",
    // so tests can check what was called and in what order.
    val calls = mutableListOf<String>()
    var created: Map<String, Any?>? = null
    // Starts empty; create and update both merge into it with putAll, so a later update adds to or
    // overwrites the keys from create.
    var properties = HashMap<String, Any?>()
    // When set, update records its call and then throws before merging, so the properties keep
    // their earlier values.
    var failUpdate = false
    // Every touch the view receives, formatted by the top-level touch function, such as
    // "DOWN@10,20".
    val touches = mutableListOf<String>()
    /** Claims the gesture on its down, as a view that scrolls itself does. */
    var claim = false

    init {
        view.setOnTouchListener { v, event ->
            touches += touch(event)
            // Asking the parent not to intercept on the down keeps the rest of the gesture with
            // this view instead of letting an ancestor take it.
            if (claim && event.actionMasked == MotionEvent.ACTION_DOWN) v.parent.requestDisallowInterceptTouchEvent(true)
            // Returning true consumes every event, so the view goes on receiving the gesture after
            // its down.
            true
        }
    }

    override fun create(properties: Map<String, Any?>) {
        calls += "create"
        created = properties
        this.properties.putAll(properties)
    }

    override fun update(properties: Map<String, Any?>) {
        calls += "update"
        if (failUpdate) throw IllegalStateException("update refused")
        this.properties.putAll(properties)
    }

    override fun onResume() { calls += "resume" }
    override fun onPause() { calls += "pause" }
    override fun onDestroy() { calls += "destroy" }
    override fun setViewportVisible(visible: Boolean) { calls += "visible=$visible" }
}

/**
 * What the plugin has: an Activity whose content is a FrameLayout holding a WebView of
 * [width] x [height] px, a controller bound to both, and the events it sent to the page.
 */
class Page(
    val width: Int = 400,
    val height: Int = 800,
    activity: Activity? = null,
    types: List<String> = emptyList(),
) {
    /**
     * Without a given Activity, a Robolectric one is built and taken through setup, so it is
     * already resumed when the page uses it.
     */
    val activity: Activity = activity ?: Robolectric.buildActivity(Activity::class.java).setup().get()
    val frame = FrameLayout(this.activity)
    val webView = WebView(this.activity)
    val events = mutableListOf<Pair<String, JSONObject>>()
    val failures = mutableListOf<Pair<String, String>>()
    val islands = mutableListOf<TestIsland>()
    /**
     * The send callback only records each event name with its payload, in send order.
     */
    val controller = NativeIslandsController { name, payload -> events += name to payload }
    val webTouches = mutableListOf<String>()

    /**
     * The order matters: the WebView is in the frame and the frame is the content view before
     * bind, and the WebView is sized after each idle so the controller reads width x height px.
     */
    init {
        // Registered before the controller starts, so a launch snapshot finds them.
        types.forEach { register(it) }
        // An opaque page on an opaque view background, as a WebView usually is.
        webView.setBackgroundColor(Color.WHITE)
        webView.background = ColorDrawable(Color.WHITE)
        // The WebView consumes and records every touch, so tests can see which touches fell
        // through to the page.
        webView.setOnTouchListener { _, event -> webTouches += touch(event); true }
        frame.addView(webView, FrameLayout.LayoutParams(width, height))
        this.activity.setContentView(frame)
        idle()
        sizeWebView()
        // ensureContainer comes after bind, and the looper is run afterwards so the container and
        // underlay are in the frame before any test reads them.
        controller.bind(webView, this.activity)
        controller.ensureContainer()
        idle()
        sizeWebView()
    }

    /** Robolectric's WebView gets no size from layout: it is given one here. */
    fun sizeWebView() {
        webView.left = 0
        webView.top = 0
        webView.right = width
        webView.bottom = height
    }

    /** Registers [type] with a factory that makes a [TestIsland] and remembers it. */
    fun register(type: String, requiresUnobscuredSurface: Boolean = false): (Context, Activity) -> NativeIsland? {
        // Each island the factory makes is appended to islands in creation order; the Activity
        // argument is ignored.
        val factory: (Context, Activity) -> NativeIsland? = { context, _ -> TestIsland(context).also { islands += it } }
        // The factory is returned so a test can unregister or re-register that same object.
        NativeIslandsRegistry.register(type, NativeIslandAccessibility.NATIVE, requiresUnobscuredSurface, factory)
        return factory
    }

    /** Submits a layout as the plugin does and runs the main looper; returns the acknowledgement. */
    fun layout(envelope: JSONObject): JSONObject? {
        var ack: JSONObject? = null
        // Refusals go to failures as code and message pairs; the acknowledgement is set only if
        // the controller calls the success callback, so null means it did not.
        controller.submitLayout(envelope, { code, message -> failures += code to message }) { ack = it }
        idle()
        sizeWebView()
        return ack
    }

    /**
     * Sends a command for island, type and method; instance defaults to 1, and null leaves the key
     * out. Returns true only if the completion ran before the looper went idle.
     */
    fun command(island: String, type: String, method: String, params: JSONObject = JSONObject(), instance: Int? = 1): Boolean {
        var done = false
        val envelope = JSONObject().put("island", island).put("islandType", type).put("method", method).put("params", params)
        instance?.let { envelope.put("instance", it) }
        controller.submitCommand(envelope, { code, message -> failures += code to message }) { done = true }
        idle()
        return done
    }

    /** Submits a scroll-offset report as the plugin does; returns whether it completed. */
    fun scrollOffsets(report: JSONObject): Boolean {
        var done = false
        controller.submitScrollOffsets(report, { code, message -> failures += code to message }) { done = true }
        idle()
        return done
    }

    /**
     * Both are found by position: the child just above the WebView is taken as the container and
     * the one just below as the underlay.
     */
    val container: ViewGroup
        get() = frame.getChildAt(frame.indexOfChild(webView) + 1) as ViewGroup
    val underlay: ViewGroup
        get() = frame.getChildAt(frame.indexOfChild(webView) - 1) as ViewGroup

    /** The host view that holds [island]'s view. */
    fun host(island: TestIsland): View = island.view.parent.parent as View

    /**
     * The payloads of every sent event with this name, in send order.
     */
    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    /** Sends one touch event through the Activity's view tree at [x], [y] px. */
    fun touch(action: Int, x: Number, y: Number, downTime: Long = lastDown): Boolean {
        val now = SystemClock.uptimeMillis()
        // A down stores its time in lastDown, so later moves and ups default to the same downTime
        // and form one gesture.
        if (action == MotionEvent.ACTION_DOWN) lastDown = now
        val event = MotionEvent.obtain(if (action == MotionEvent.ACTION_DOWN) now else downTime, now, action, x.toFloat(), y.toFloat(), 0)
        // The event is dispatched to the frame, so the frame's children decide who receives it; it
        // is recycled after dispatch.
        return frame.dispatchTouchEvent(event).also { event.recycle() }
    }

    private var lastDown = 0L
}

/** A touch as the tests compare it: its action and its position in whole px. */
fun touch(event: MotionEvent) = "${MotionEvent.actionToString(event.actionMasked).removePrefix("ACTION_")}@${event.x.toInt()},${event.y.toInt()}"

/**
 * A rect in CSS px with keys x, y, w and h.
 */
fun rect(x: Number, y: Number, w: Number, h: Number): JSONObject = JSONObject().put("x", x).put("y", y).put("w", w).put("h", h)

/**
 * A null rect is sent as JSON null, and motionDependencies always equals scrollPath, which
 * satisfies the reader's rule that the dependencies include the scroll path.
 */
fun component(
    id: String,
    type: String,
    rect: JSONObject?,
    plane: String = "underlay",
    active: Boolean = true,
    interactive: Boolean = true,
    scrollPath: List<String> = emptyList(),
    space: String = "document",
): JSONObject = JSONObject()
    .put("id", id).put("type", type).put("rect", rect ?: JSONObject.NULL)
    .put("plane", plane).put("active", active).put("interactive", interactive)
    .put("coordinateSpace", space)
    .put("scrollPath", JSONArray(scrollPath)).put("motionDependencies", JSONArray(scrollPath))

/** A layout envelope; the paint order defaults to the active components in the given order. */
fun layout(
    vararg components: JSONObject,
    order: List<String> = components.filter { it.getBoolean("active") }.map { it.getString("id") },
    scrollContainers: JSONArray = JSONArray(),
): JSONObject = JSONObject()
    .put("components", JSONArray(components.toList()))
    .put("order", JSONArray(order))
    .put("exclusions", JSONObject())
    .put("cutouts", JSONObject())
    .put("scrollContainers", scrollContainers)
