/*
 * Routes touch events either to native island views or to the page, and can move a gesture from an
 * island to the page during a drag. A down picks the owner, which NIGestureRouteState keeps for
 * later events; a move may trigger a handoff that cancels the island and replays the saved down on
 * the page. The router holds the saved down and a copy of the last event sent, and recycles them
 * when a gesture ends, on detach and on clear. A claim() during the gesture blocks handoff by
 * scrolling, but leaving across the island's edge still hands off.
 */
package io.ionic.libs.ionnativeislandslib

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View

internal class NITouchRouter(
    private val touchSlop: Float,
    private val onPageEvent: (MotionEvent) -> Unit,
) {
    /**
     * The island that took the down, plus a private copy of that down for measuring drag offsets
     * and for the replay.
     */
    private class Gesture(val island: NIIslandTouch, val down: MotionEvent)

    private val route = NIGestureRouteState<View>()
    private var lastRouted: MotionEvent? = null
    private var gesture: Gesture? = null
    // Kept on the router, not the gesture, so a claim made while the down is dispatched counts.
    private var claimed = false

    fun dispatch(event: MotionEvent, page: View?, islandsAt: () -> Sequence<NIIslandTouch>): Boolean {
        // Any other masked action, including ACTION_MOVE, is treated as a move.
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> NIGestureRouteState.Action.DOWN
            MotionEvent.ACTION_UP -> NIGestureRouteState.Action.UP
            MotionEvent.ACTION_CANCEL -> NIGestureRouteState.Action.CANCEL
            MotionEvent.ACTION_POINTER_DOWN -> NIGestureRouteState.Action.POINTER_DOWN
            MotionEvent.ACTION_POINTER_UP -> NIGestureRouteState.Action.POINTER_UP
            else -> NIGestureRouteState.Action.MOVE
        }
        if (action == NIGestureRouteState.Action.DOWN) {
            // A new down drops any gesture left over from a stream that never ended with up or
            // cancel.
            gesture?.down?.recycle()
            gesture = null
            claimed = false
            // The first island that takes the down event owns the gesture.
            val target = islandsAt().firstOrNull { forward(it.host, page, event) }
            route.route(action, target?.host ?: page)
            if (target != null) {
                // The down is copied so that it is still valid later, when handOff replays it.
                gesture = Gesture(target, MotionEvent.obtain(event))
                return true
            }
            if (page == null) return false
            forward(page, page, event)
            return true
        }
        val routed = route.route(action)
        val target = routed.target
        // With no owner, the route state alone decides whether the event is swallowed.
        if (target == null) return routed.consume
        // Once a handoff happens, handOff has already sent this event to the page.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && page != null && handOff(target, page, event)) return true
        forward(target, page, event)
        // Up and cancel end the gesture, so its saved events are released.
        if (action == NIGestureRouteState.Action.UP || action == NIGestureRouteState.Action.CANCEL) {
            forgetLastRouted()
            forgetGesture()
        }
        return true
    }

    fun claim() {
        claimed = true
    }

    fun detach(target: View) {
        // Only a view the route state was targeting gets a cancel, built from the last event
        // routed.
        if (!route.detach(target)) return
        sendCancel(target)
        forgetLastRouted()
    }

    fun clear() {
        route.clear()
        forgetLastRouted()
        forgetGesture()
    }

    private fun forgetLastRouted() {
        lastRouted?.recycle()
        lastRouted = null
    }

    private fun forgetGesture() {
        gesture?.down?.recycle()
        gesture = null
    }

    // Moves the gesture from the island to the page, replaying the original down event there.
    private fun handOff(target: View, page: View, event: MotionEvent): Boolean {
        val held = gesture ?: return false
        if (event.pointerCount != 1) return false
        val dx = event.x - held.down.x
        val dy = event.y - held.down.y
        val found = held.island
        val edge = found.edge
        // The edge pair is passed as (horizontal, vertical).
        val acrossEdge = edge != null && NITouchHandoff.leavesEdge(dx, dy, touchSlop, edge.first, edge.second)
        if (!acrossEdge) {
            if (claimed) return false
            if (!NITouchHandoff.shouldHandOff(dx, dy, touchSlop, found.scrollsX, found.scrollsY)) return false
        }
        route.handOff(page)
        sendCancel(target)
        // Cleared before the replay so a later forgetGesture cannot recycle the same down again.
        gesture = null
        forward(page, page, held.down)
        held.down.recycle()
        forward(page, page, event)
        return true
    }

    private fun forward(target: View, page: View?, event: MotionEvent): Boolean {
        val copy = MotionEvent.obtain(event)
        // Island events are shifted by the view's left and top and then mapped through its inverse
        // matrix; page events keep their coordinates, and onPageEvent sees the original event.
        if (target === page) {
            onPageEvent(event)
        } else {
            copy.offsetLocation(-target.left.toFloat(), -target.top.toFloat())
            if (!target.matrix.isIdentity) {
                val inverse = Matrix()
                if (target.matrix.invert(inverse)) copy.transform(inverse)
            }
        }
        lastRouted?.recycle()
        // A separate copy is kept because the dispatched copy is recycled; sendCancel clones it.
        lastRouted = MotionEvent.obtain(copy)
        val handled = target.dispatchTouchEvent(copy)
        copy.recycle()
        return handled
    }

    private fun sendCancel(target: View) {
        val previous = lastRouted ?: return
        // The cancel reuses the last routed event's coordinates, already mapped into that target's
        // space.
        val cancel = MotionEvent.obtain(previous)
        cancel.action = MotionEvent.ACTION_CANCEL
        target.dispatchTouchEvent(cancel)
        cancel.recycle()
    }
}
