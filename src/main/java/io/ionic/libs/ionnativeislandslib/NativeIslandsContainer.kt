/*
 * Hosts native island views in two sibling layers around a web view: this container sits directly
 * above the web view in its parent, and a private underlay sits directly below it. install
 * attaches a pre-draw listener that keeps both layers beside and aligned with the web view, and
 * repositions every island when the viewport changes. applyLedger installs a newer layout, lays
 * out and stacks hosts into their plane, and repositions them. Repositioning uses a projection
 * built from CSS scale, document scroll, scroller offsets, motions, page time and the last touch.
 * applyScrollOffsets and stepScrollOffsets update scroll state and reposition only the hosts those
 * offsets move, and motionFrames repeats this each frame while motions run. Touches are routed
 * through NITouchRouter using the islands found under the finger, and uninstall undoes the
 * attachment.
 */
package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

// Underlay bleed, in pixels.
internal const val UNDERLAY_BLEED_PX = 2

internal class NativeIslandsContainer(
    context: Context,
    private val clock: NIFrameClock,
    private val scrollFollow: NIScrollFollow,
) : FrameLayout(context), NIIslandStage {
    val installedLayoutSeq: Long
        get() = layout.layoutSeq

    /**
     * True only when both views share the same parent; a null web view or a detached container
     * gives false.
     */
    fun isBeside(webView: WebView?): Boolean =
        webView != null && parent != null && parent === webView.parent

    /**
     * Null before attach and after uninstall. getWebView and pageTime return null then, which
     * makes most entry points return early.
     */
    private var attachment: Attachment? = null
    private val underlay = Underlay()
    /**
     * compositing records whether the web view's background is currently cleared, and underlayArgb
     * records the last canvas color given to the underlay, so composite can skip work when neither
     * changes.
     */
    private var compositing = false
    private var underlayArgb: Int? = null
    // The window's system gesture insets, kept for touch routing
    private var systemGestureInsets = NISystemGestureInsets()

    /**
     * Holds what uninstall must undo: the pre-draw listener to remove and the background to
     * restore. initialWebScale is the baseline that cssScale and documentScroll divide by.
     */
    private class Attachment(
        val webView: WebView,
        val pageClock: NIPageClock,
        val onIslandVisibility: (String, Boolean) -> Unit,
        val originalBackground: Drawable?,
        val initialWebScale: Float,
        val preDraw: ViewTreeObserver.OnPreDrawListener,
    )

    private inner class Underlay : FrameLayout(context) {
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            // Forwards a claim to the router just as the container's own override does, so a child
            // in either plane can take over the gesture.
            if (disallowIntercept) touches.claim()
            super.requestDisallowInterceptTouchEvent(disallowIntercept)
        }
    }

    private val density = resources.displayMetrics.density
    /**
     * Hosts keyed by island id. A host whose id the installed layout does not show is stowed by
     * applyLedger rather than removed.
     */
    private val hosts = mutableMapOf<String, NativeIslandHost>()

    private var layout = NILayout.EMPTY
    private var components = emptyMap<String, IslandComponent>()
    /**
     * The callback's return value decides whether the loop continues. It stops at once when no web
     * view is attached.
     */
    private val motionFrames = NIFrameLoop(clock) { frameTimeNanos ->
        val view = getWebView() ?: return@NIFrameLoop false
        // Repositions the hosts moving with motions that ran last frame or
        // still run at this frame; keeps looping while any still runs
        val running = motionsRunningAfter(frameTimeNanos)
        // The union keeps motions that stopped since the last frame, so their hosts get one final
        // placement at the end pose. Example: last frame ran {a, b} and now only {b} runs, so
        // changed is {a, b}.
        val changed = runningMotions + running
        runningMotions = running
        val affected = hosts.keys.filter { movesWith(it, changed) }
        repositionHosts(affected, projection(view, frameTimeNanos))
        running.isNotEmpty()
    }
    private var runningMotions: Set<String> = emptySet()
    private var resumed = true
    private var bridgeDocumentOffsetY: Float? = null
    private val documentScroll = NIDocumentScroll()
    private val scrollers = NIInnerScrollState()
    // The ids currently reported as visible
    private val visibleIds = HashSet<String>()
    /**
     * The latest touch point in CSS px, fed into every projection. It is null until the first down
     * or move.
     */
    private var touch: Pair<Float, Float>? = null
    /**
     * The viewport recorded by the last repositionAll. Null makes viewportChanged report true.
     */
    private var placedFor: Viewport? = null
    private val fingers = NIFingerTracker()
    /**
     * Wired to page time, CSS scale and scroller lookup, and sends each step it produces to
     * stepScrollOffsets.
     */
    internal val fingerScroll = NIFingerScroll(
        context,
        clock,
        scrollFollow,
        { pageTime(it) },
        { getWebView()?.let { cssScale(it) } },
        { id -> scrollers.container(id) },
    ) { step -> stepScrollOffsets(listOf(step)) }
    /**
     * Each routed event goes to the finger tracker, then to the finger scroll, then to
     * followTouch, in that order.
     */
    private val touches = NITouchRouter(ViewConfiguration.get(context).scaledTouchSlop.toFloat()) { event ->
        fingers.trackFinger(event, { x, y -> scrollerAt(x, y) })
        fingerScroll.touch(event) { x, y -> scrollerAt(x, y) }
        followTouch(event)
    }

    /**
     * Once the web view's visual state is committed, draws it once into a 1x1 bitmap and
     * invalidates it.
     */
    private fun redrawWhenShown(view: WebView) {
        view.postVisualStateCallback(
            0L,
            object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    // The callback can run after a pause or after the web view was swapped, so
                    // both are checked again here.
                    if (resumed && getWebView() == view) {
                        view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                        view.invalidate()
                    }
                }
            },
        )
    }

    // Whether an island's frame recomposes this frame: it follows a running
    // motion, sits inside a scrollport participating in one, or names one of
    // its geometry (clips, cutouts, tints, blurs).
    private fun movesWith(id: String, changed: Set<String>): Boolean {
        val component = components[id] ?: return false
        if (component.motionPath.any { it in changed }) return true
        if (scrollerMoves(changed, component.scrollPath)) return true
        if (component.clips.any { it.moves(changed) }) return true
        if (layout.cutouts[id].orEmpty().any { it.moves(changed) }) return true
        if (layout.tints[id].orEmpty().any { it.moves(changed) }) return true
        if (layout.blurs[id].orEmpty().any { it.moves(changed) }) return true
        return false
    }

    private fun scrollerMoves(changed: Set<String>, scrollPath: List<String>): Boolean =
        scrollPath.any { path -> scrollers.container(path)?.motionPath?.any { it in changed } == true }

    // A region shifts when its own transform runs or when it lives inside a
    // scrollport that does.
    private fun NIRegion.moves(changed: Set<String>): Boolean =
        motionPath.any { it in changed } || scrollerMoves(changed, scrollPath)

    override val viewContext: Context
        get() = context

    override fun setIslandView(
        id: String,
        view: View,
        accessibility: NativeIslandAccessibility,
        protectedSurface: Boolean,
    ) {
        // A replaced host keeps its place in hosts and in its plane, and is detached from the
        // router first. A new host enters at index 0 with 1x1 params until the next ledger lays it
        // out and applyOrder stacks it.
        val existing = hosts[id]
        if (existing != null) {
            touches.detach(existing)
            existing.replace(view, protectedSurface)
        } else {
            val host = NativeIslandHost(context, view, accessibility, protectedSurface)
            hosts[id] = host
            addView(host, 0, FrameLayout.LayoutParams(1, 1))
        }
    }

    override fun removeIsland(id: String) {
        hosts.remove(id)?.let { host ->
            touches.detach(host)
            (host.parent as? ViewGroup)?.removeView(host)
        }
        forget(id)
    }

    /**
     * Moves the same host, and so the same view, to the new id. Only the old id is dropped from
     * the installed layout, so the new id is placed only once a ledger names it.
     */
    override fun transferIsland(oldId: String, newId: String) {
        if (oldId == newId) return
        hosts.remove(oldId)?.let { hosts[newId] = it }
        forget(oldId)
    }

    override fun removeAllIslands() {
        hosts.values.toList().forEach { host ->
            touches.detach(host)
            (host.parent as? ViewGroup)?.removeView(host)
        }
        hosts.clear()
        visibleIds.clear()
        // Installing the empty layout also resets installedLayoutSeq to that layout's sequence,
        // which is what acceptsLayout then compares against.
        install(NILayout.EMPTY)
        motionFrames.cancel()
        fingerScroll.stop()
        scrollers.clear()
        bridgeDocumentOffsetY = null
        documentScroll.update(null)
        // Restores the web view's background and clears the underlay while an attachment still
        // exists.
        composite(false)
    }

    // Installs a ledger and indexes its components by id.
    private fun install(next: NILayout) {
        layout = next
        // associateBy keeps the last component when two share an id.
        components = next.components.associateBy { it.id }
    }

    // Drops an id from the visible set and from the installed ledger's
    // components, order, exclusions, cutouts and tints.
    private fun forget(id: String) {
        visibleIds.remove(id)
        // copy keeps layoutSeq, so forgetting an island never makes an older layout acceptable.
        install(layout.copy(
            components = layout.components.filterNot { it.id == id },
            order = layout.order.filterNot { it == id },
            exclusions = layout.exclusions - id,
            cutouts = layout.cutouts - id,
            tints = layout.tints - id,
        ))
    }

    // A layout is accepted when unsequenced or newer than the installed one.
    fun acceptsLayout(layoutSeq: Long): Boolean =
        layoutSeq < 0 || layoutSeq > installedLayoutSeq

    // Installs a newer ledger, lays out and orders the hosts from it,
    // repositions them and follows its motions.
    fun applyLedger(next: NILayout) {
        if (!acceptsLayout(next.layoutSeq)) return
        install(next)
        documentScroll.update(next.documentScrollRange)
        scrollers.replaceTopology(next.scrollContainers, next.offsetSeq)
        // Clearing the bridged offset makes the next report that carries documentOffsetY count as
        // a document move in applyScrollOffsets.
        if (next.scrollContainers.isEmpty()) bridgeDocumentOffsetY = null
        // When fingerScroll.laidOut returns an offset, it is stepped into the scroller state right
        // after the topology is replaced.
        fingerScroll.laidOut()?.let { scrollers.step(listOf(it)) }
        for ((id, host) in hosts) {
            val component = components[id]
            val rect = component?.shownRect
            // Hosts whose id has no component or no shown rect are detached from the router and
            // stowed.
            if (component == null || rect == null) {
                touches.detach(host)
                host.stow()
            } else {
                layOut(component, rect, host)
            }
        }
        // Stacking runs before repositioning, and compositing is switched on only while some
        // active component sits in the underlay plane.
        applyOrder()
        getWebView()?.let { repositionAll(it) }
        followMotions()
        composite(active = next.components.any { it.active && it.plane == NIHostPlane.UNDERLAY })
    }

    // Positions one island from its ledger component.
    private fun layOut(component: IslandComponent, rect: IslandRect, host: NativeIslandHost) {
        NIHostPlacement.layOut(host, component, rect, density)
    }

    // Moves each host into its plane and stacks the hosts in ledger order,
    // later ids in front.
    private fun applyOrder() {
        for ((plane, view) in listOf(NIHostPlane.UNDERLAY to underlay, NIHostPlane.OVERLAY to this)) {
            // Ids the layout orders into this plane that have a host. Ids without a host are
            // skipped.
            val expected = layout.order.filter { components[it]?.plane == plane }
                .mapNotNull(hosts::get)
            for (host in expected) {
                if (host.parent != view) {
                    (host.parent as? ViewGroup)?.removeView(host)
                    // A host that moves between planes is re-added last with a copy of its layout
                    // params.
                    view.addView(host, FrameLayout.LayoutParams(host.layoutParams))
                }
            }
            // Reorder only when the hosts don't already end the child list in order
            val firstExpected = view.childCount - expected.size
            // Example: with 5 children and 3 expected hosts, children 2 to 4 must equal them in
            // order. Otherwise each host is brought to the front in turn, which leaves the last
            // one frontmost.
            val inOrder = firstExpected >= 0 && expected.indices.all { i ->
                view.getChildAt(firstExpected + i) == expected[i]
            }
            if (inOrder.not()) {
                expected.forEach(view::bringChildToFront)
            }
        }
    }

    private fun motionsRunningAfter(frameTimeNanos: Long): Set<String> {
        // Without a page time, such as when not attached, no motion counts as running.
        val t = pageTime(frameTimeNanos) ?: return emptySet()
        val now = NIMotionTime(t)
        return layout.motions
            .filterValues { it.runsAfter(now) }
            .keys
    }

    private fun followMotions() {
        runningMotions = motionsRunningAfter(clock.now())
        // Frames are requested only while resumed, so a paused container stops the loop even with
        // motions running.
        if (resumed && runningMotions.isNotEmpty()) motionFrames.post() else motionFrames.cancel()
    }

    // Resuming repositions the islands; coming back to the foreground also
    // draws the web view once its visual state is committed.
    fun setResumed(resumed: Boolean) {
        val wasResumed = this.resumed
        this.resumed = resumed
        if (resumed) getWebView()?.let { repositionAll(it) }
        if (resumed && !wasResumed) getWebView()?.let(this::redrawWhenShown)
        followMotions()
    }

    // The page clock's time for a frame, or null when not attached.
    private fun pageTime(frameTimeNanos: Long): Double? {
        return attachment?.pageClock?.pageTime(frameTimeNanos)
    }

    private fun followTouch(event: MotionEvent) {
        val view = getWebView() ?: return
        // Only down and move update the point, so a lifted finger leaves its last position in
        // place.
        if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_MOVE) return
        // Only the latest touch is kept, in CSS px
        val scale = cssScale(view)
        // Example: cssScale 2 and a pointer at x 300 px give 150 CSS px. Only pointer 0 is read.
        touch = event.getX(0) / scale to event.getY(0) / scale
        // Only dragged motions reposition on touch; the others wait for the frame loop.
        val dragged = layout.motions.filterValues { it.dragged }.keys
        if (dragged.isNotEmpty()) {
            repositionHosts(hosts.keys.filter { movesWith(it, dragged) }, projection(view))
        }
    }

    private class Viewport(
        val width: Int,
        val height: Int,
        val scrollX: Float,
        val scrollY: Float,
        val webScale: Float,
    )

    // Applies a reported set of scroll offsets and repositions the islands
    // they move.
    fun applyScrollOffsets(
        report: NIOffsetReport,
        follow: (List<NIScrollOffset>) -> List<NIScrollOffset> = { it },
    ): NIScrollOffsetResult {
        val reported = report.offsets
        val documentOffsetY = report.documentOffsetY
        // offsetsForLayout returns null for a report it ties to a layout not yet installed, giving
        // Future. If it drops every reported offset, the report is Stale.
        val offsets = offsetsForLayout(
            reported,
            report.layoutSeq,
            installedLayoutSeq,
        ) { id ->
            scrollers.container(id) != null
        } ?: return NIScrollOffsetResult.Future
        if (offsets.isEmpty() && reported.isNotEmpty()) return NIScrollOffsetResult.Stale
        val currentView = getWebView()

        var changedScrollIds = emptySet<String>()
        // The callback maps the bridged offsets through follow and fingerScroll.shown, and keeps
        // the ids of containers whose shown offset differs from what the container holds when the
        // callback runs.
        val result = scrollers.apply(report.sequence, offsets) { bridged ->
            follow(bridged).also { fingerScroll.check(report) }
                .map(fingerScroll::shown)
                .also { followed ->
                    // The containers whose offsets the followed frame moves
                    changedScrollIds = followed.mapNotNullTo(HashSet()) { offset ->
                        val container = scrollers.container(offset.id)
                        container?.takeIf {
                            it.offsetX != offset.x || it.offsetY != offset.y
                        }?.id
                    }
                }
        }
        // Any result other than Applied leaves the document offset, scroll range and positions
        // untouched.
        if (result != NIScrollOffsetResult.Applied) return result

        // Example: a previous offset of 120 with a report of 120 is not a move, while a report of
        // 150 is.
        val documentMoved = documentOffsetY != null &&
            bridgeDocumentOffsetY != documentOffsetY
        if (documentOffsetY != null) bridgeDocumentOffsetY = documentOffsetY
        report.documentScrollRange?.let(documentScroll::update)
        // Without a web view the state above is still stored, but nothing is repositioned.
        val view = currentView ?: return result

        // A document move or viewport change repositions every host; otherwise only hosts tied to
        // the changed scrollers move.
        if (documentMoved || viewportChanged(view)) repositionAll(view)
        else if (changedScrollIds.isNotEmpty()) repositionScrollAffected(changedScrollIds, view)
        return result
    }

    // Steps the displayed scroll offsets without a report sequence and
    // repositions the islands they move.
    fun stepScrollOffsets(offsets: List<NIScrollOffset>) {
        val view = getWebView() ?: return
        val changedScrollIds = scrollers.step(offsets.map(fingerScroll::shown))
        if (changedScrollIds.isNotEmpty()) repositionScrollAffected(changedScrollIds, view)
    }

    private fun repositionScrollAffected(changedScrollIds: Set<String>, view: WebView) {
        // Tints and blurs are merged per island id as the regions that depend on scroll offsets.
        val clipConsumersById = (layout.tints.keys + layout.blurs.keys).associateWith { id ->
            layout.tints[id].orEmpty() + layout.blurs[id].orEmpty()
        }
        val affectedById = islandsAffectedByScrollOffsets(
            changedScrollIds,
            components,
            layout.cutouts,
            clipConsumersById,
        ) { scrollers.container(it)?.scrollPath }
        // Motions that follow a changed scroller move their hosts as well, even when the hosts sit
        // outside that scroller.
        val movingMotions = layout.motions
            .filterValues { motion -> changedScrollIds.any(motion::followsScroll) }
            .keys
        val affected = affectedById + if (movingMotions.isEmpty()) emptyList()
        else hosts.keys.filter { movesWith(it, movingMotions) }
        repositionHosts(affected, projection(view))
    }

    // The CSS-px projection of the current viewport at a frame time.
    private fun projection(
        view: WebView,
        frameTimeNanos: Long = clock.now(),
    ): NIScreenProjection {
        val (scrollX, scrollY) = documentScroll(view)
        return NIScreenProjection(
            cssScale(view),
            scrollX,
            scrollY,
            view.width.toFloat(),
            view.height.toFloat(),
            scrollers,
            layout.motions,
            pageTime(frameTimeNanos),
            touch,
        )
    }

    // Records the viewport the islands are placed for and repositions every host.
    private fun repositionAll(view: WebView, frameTimeNanos: Long = clock.now()) {
        val scroll = documentScroll(view)
        // Recording the viewport first makes viewportChanged false until width, height, scroll or
        // scale change again.
        placedFor = Viewport(view.width, view.height, scroll.first, scroll.second, currentWebScale(view))
        repositionHosts(hosts.keys, projection(view, frameTimeNanos))
    }

    private fun repositionHosts(ids: Iterable<String>, projection: NIScreenProjection) {
        NIHostPlacement.repositionHosts(ids, hosts, components, layout, projection, density, visibleIds, attachment?.onIslandVisibility)
        ids.forEach { id ->
            val host = hosts[id]
            // Hosts culled by placement are detached from the router so they stop taking part in
            // touch routing.
            if (host?.isCulled == true) touches.detach(host)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With no web view the event is not handled. A down with no islands, or outside the web
        // view's bounds, is refused; x equal to width counts as outside.
        val view = getWebView() ?: return false
        // A gesture only starts inside the web view while there are islands;
        // later events of a routed gesture pass through.
        if (
            event.actionMasked == MotionEvent.ACTION_DOWN &&
            (hosts.isEmpty() || event.x < 0f || event.y < 0f || event.x >= view.width || event.y >= view.height)
        ) return false
        return touches.dispatch(event, view) { islandsAt(event) }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // A child claiming the gesture claims it in the router too
        if (disallowIntercept) touches.claim()
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    // The finger's scroll velocity at a scroller, mapped back through the
    // scroller's inverted linear transform when it has one.
    fun fingerScrollVelocity(scrollerId: String): Pair<Float, Float>? {
        // Velocity comes from the finger tracker in CSS px. Without a linear transform on the
        // scroller, it is returned unmapped.
        val view = getWebView() ?: return null
        val (x, y) = fingers.fingerScrollVelocity(scrollerId, cssScale(view)) ?: return null
        val inverse = scrollers.container(scrollerId)?.linear?.inverted()
            ?: return x to y
        return inverse.mapX(x, y) to inverse.mapY(x, y)
    }

    // The id of the scrollable container whose projected frame contains the point.
    internal fun scrollerAt(x: Float, y: Float): String? {
        val view = getWebView() ?: return null
        val projection = projection(view)
        return scrollers.scrollableAt { projection.scroller(it).contains(x, y) }?.id
    }

    // The islands under a touch, topmost first, with the axes their scrollers
    // or the document consume and the system-gesture swipe axes at the touch.
    private fun islandsAt(event: MotionEvent): Sequence<NIIslandTouch> {
        val view = getWebView() ?: return emptySequence()
        // getValue cannot fail here, because targetsAt yields only ids that have both a host and a
        // component.
        return targetsAt(event.x, event.y, projection(view)).map { id ->
            val component = components.getValue(id)
            val containers = scrollers.scrollports(component.scrollPath)
            // The document counts only for non-viewport islands and only when
            // the web view can scroll vertically
            val space = component.coordinateSpace
            val documentScrolls = space != NICoordinateSpace.VIEWPORT &&
                (view.canScrollVertically(1) || view.canScrollVertically(-1))
            NIIslandTouch(
                hosts.getValue(id),
                containers.any { it.scrollRangeX > MIN_SCROLL_RANGE },
                documentScrolls || containers.any { it.scrollRangeY > MIN_SCROLL_RANGE },
                localSystemGestureInsets(view).swipeAxes(
                    event.x,
                    event.y,
                    view.width.toFloat(),
                    view.height.toFloat(),
                ),
            )
        }
    }

    /**
     * Converts the window-wide gesture insets into the web view's own bounds, using its location
     * in the window and the root view's size.
     */
    private fun localSystemGestureInsets(view: WebView): NISystemGestureInsets {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val window = rootView
        return systemGestureInsets.within(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + view.width).toFloat(),
            (location[1] + view.height).toFloat(),
            window.width.toFloat(),
            window.height.toFloat(),
        )
    }

    // Ids of the islands under a point, topmost first. An island counts only
    // when drawn, inside all its scrollports and clips; the first one under
    // the point that is not interactive or excludes it ends the sequence.
    private fun targetsAt(x: Float, y: Float, p: NIScreenProjection): Sequence<String> = sequence {
        // Reversed ledger order puts the frontmost island first, since applyOrder stacks later ids
        // in front.
        for (id in layout.order.asReversed()) {
            val host = hosts[id] ?: continue
            val component = components[id] ?: continue
            val rect = component.shownRect ?: continue
            // Hidden, culled or fully transparent islands are skipped without blocking the islands
            // below them.
            if (host.visibility != View.VISIBLE || host.isCulled || host.alpha == 0f || host.islandAlpha == 0f) continue
            if (p.drawn(component, rect).covers(x, y).not()) continue
            val outside = p.scrollports(component.scrollPath).any { !it.contains(x, y) }
            if (outside) continue
            if (component.clips.any { !p.region(it).covers(x, y) }) continue
            // An exclusion whose motion path has faded out does not count.
            val excluded = (layout.exclusions[id] ?: emptyList()).any {
                !p.fadedOut(it.motionPath) && p.region(it).covers(x, y)
            }
            // A non-interactive or excluded island blocks those below it
            if (!component.interactive || excluded) break
            yield(id)
        }
    }

    companion object {
        // Installs a container beside the web view; null when the web view
        // has no ViewGroup parent.
        fun install(
            webView: WebView,
            pageClock: NIPageClock,
            clock: NIFrameClock,
            scrollFollow: NIScrollFollow,
            onIslandVisibility: (String, Boolean) -> Unit,
        ): NativeIslandsContainer? {
            // attach runs before the container is returned, so a non-null result is already beside
            // the web view.
            if (webView.parent !is ViewGroup) return null
            return NativeIslandsContainer(webView.context, clock, scrollFollow).also {
                it.attach(webView, pageClock, onIslandVisibility)
            }
        }
    }

    private fun attach(webView: WebView, pageClock: NIPageClock, onIslandVisibility: (String, Boolean) -> Unit) {
        // Returning true lets the frame draw. The container first re-inserts itself beside the web
        // view, then aligns, then repositions.
        val preDraw = ViewTreeObserver.OnPreDrawListener {
            keepBeside(webView)
            alignWith(webView)
            // The pre-draw is where viewport changes are noticed
            if (viewportChanged(webView)) repositionAll(webView)
            true
        }
        // The background captured here is what composite copies and uninstall restores.
        attachment = Attachment(
            webView = webView,
            pageClock = pageClock,
            onIslandVisibility = onIslandVisibility,
            originalBackground = webView.background,
            initialWebScale = currentWebScale(webView),
            preDraw = preDraw,
        )
        keepBeside(webView)
        webView.viewTreeObserver.addOnPreDrawListener(preDraw)
        // Keeps the system gesture insets for touch routing
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
            systemGestureInsets = NISystemGestureInsets(
                gestures.left.toFloat(),
                gestures.top.toFloat(),
                gestures.right.toFloat(),
                gestures.bottom.toFloat(),
            )
            insets
        }
        ViewCompat.requestApplyInsets(this)
    }

    private fun keepBeside(webView: WebView) {
        val parent = webView.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(webView)
        // Already in place when the underlay sits just below the web view and the container just
        // above it in the same parent.
        if (
            underlay.parent === parent &&
            this.parent === parent &&
            parent.indexOfChild(underlay) == index - 1 &&
            parent.indexOfChild(this) == index + 1
        ) return
        (underlay.parent as? ViewGroup)?.removeView(underlay)
        (this.parent as? ViewGroup)?.removeView(this)
        val firstParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Inserting the underlay at the web view's index pushes the web view up by one, so the
        // index is read again for the container. Example: a web view at 2 ends with the underlay
        // at 2, the web view at 3 and the container at 4.
        parent.addView(underlay, parent.indexOfChild(webView), firstParams)
        parent.addView(this, parent.indexOfChild(webView) + 1, ViewGroup.LayoutParams(firstParams))
    }

    private fun alignWith(webView: WebView) {
        for (side in arrayOf<FrameLayout>(this, underlay)) {
            // Example: web view left 0 with translationX 10 and side left 0 give translationX 10,
            // so each layer follows the web view's drawn position.
            side.translationX = (webView.left + webView.translationX) - side.left
            side.translationY = (webView.top + webView.translationY) - side.top
            // A new clip rect is created only when the web view's size differs from the current
            // clip.
            if (side.clipBounds?.right != webView.width || side.clipBounds?.bottom != webView.height) {
                side.clipBounds = Rect(0, 0, webView.width, webView.height)
            }
        }
    }

    fun uninstall() {
        fingers.release()
        fingerScroll.stop()
        val current = attachment
        if (current != null) {
            val observer = current.webView.viewTreeObserver
            if (observer.isAlive) observer.removeOnPreDrawListener(current.preDraw)
            // The background is restored here because attachment is cleared before
            // removeAllIslands, which makes its composite call return early.
            current.webView.background = current.originalBackground
        }
        attachment = null
        ViewCompat.setOnApplyWindowInsetsListener(this, null)
        removeAllIslands()
        touches.clear()
        underlay.background = null
        (underlay.parent as? ViewGroup)?.removeView(underlay)
        (this.parent as? ViewGroup)?.removeView(this)
    }

    private fun getWebView(): WebView? = attachment?.webView

    private fun composite(active: Boolean) {
        val current = attachment ?: return
        // Each call builds a new drawable from the constant state and mutates it, so the web view
        // and the underlay never share one instance.
        fun originalBackground(): Drawable? =
            current.originalBackground?.constantState?.newDrawable(resources)?.mutate()
        if (active != compositing) {
            compositing = active
            val webView = current.webView
            // Color 0 makes the web view fully transparent while compositing is on.
            if (active) webView.setBackgroundColor(0) else webView.background = originalBackground()
        }
        val argb = if (active) layout.canvasArgb else null
        // Skips the swap when the underlay already matches the requested state and color. Example:
        // active twice with the same canvas color changes nothing.
        if (active == (underlay.background != null) && argb == underlayArgb) return
        underlayArgb = argb
        underlay.background = if (active) {
            // The layout's canvas color wins; without one, the underlay shows a copy of the web
            // view's original background.
            argb?.let { ColorDrawable(it) } ?: originalBackground()
        } else {
            null
        }
    }

    /**
     * A non-finite or non-positive scale is treated as 1.
     */
    private fun currentWebScale(view: WebView): Float =
        view.scale.takeUnless { !it.isFinite() || it <= 0f } ?: 1f

    /**
     * The last argument is true when the scale differs from the scale at attach by more than
     * 0.0001.
     */
    private fun documentScroll(view: WebView): Pair<Float, Float> = documentScroll.shown(
        view.scrollX,
        view.scrollY,
        abs(
            currentWebScale(view) / (attachment?.initialWebScale ?: 1f) - 1f,
        ) > 0.0001f,
    )

    /**
     * Example: density 2.625, current scale 1.5 and initial scale 1.5 give 2.625.
     */
    private fun cssScale(view: WebView): Float =
        density * currentWebScale(view) / (attachment?.initialWebScale ?: 1f)

    /**
     * Scale changes count only beyond 0.0001, so floating-point noise does not force a full
     * repositioning.
     */
    private fun viewportChanged(view: WebView): Boolean {
        val previous = placedFor ?: return true
        val scroll = documentScroll(view)
        return view.width != previous.width ||
            view.height != previous.height ||
            scroll != (previous.scrollX to previous.scrollY) ||
            abs(currentWebScale(view) - previous.webScale) > 0.0001f
    }
}
