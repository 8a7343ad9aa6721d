package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Drives Native Islands for one plugin instance.
 *
 * Almost every piece of this class's state is owned by the main thread, so nearly every inbound
 * operation posts there before touching anything and nothing is guarded field-by-field. The one
 * exception is [session], the session counter: it is read on whatever thread received the message,
 * because its whole purpose is to detect a reset that a main-thread post still has to get through.
 * Reading it on the main thread would find the counter already advanced and prove nothing.
 *
 * The threads meet only at the message queue: anything posted to the main thread before [reset]
 * advances the counter runs before its teardown, and anything posted after runs after it. A
 * management write that reaches the main thread after its session is gone is failed instead of
 * landing on the state it was not issued against.
 */
class NativeIslandsController(
    private val events: (name: String, payload: JSONObject) -> Unit,
) {

    companion object {
        private const val DISPOSED = "Native Islands controller is disposed."
        private const val RESET = "Native Islands session was reset before this operation arrived."
    }

    /**
     * Asynchronous messages are not held back by the looper's synchronization barriers, so posted
     * work is not delayed behind view traversals.
     */
    private val mainHandler: Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Handler.createAsync(Looper.getMainLooper())
    } else {
        Handler(Looper.getMainLooper())
    }

    /** Set by [dispose]; later operations are ignored or failed. */
    @Volatile
    private var disposed = false

    /**
     * Read on the calling thread and compared again on the main thread; see the class comment.
     */
    private val session = AtomicLong()

    private var webViewRef: WeakReference<WebView> = WeakReference(null)

    private var container: NativeIslandsContainer? = null

    private var activityRef: WeakReference<Activity> = WeakReference(null)
    private val islands = NIMountedIslands(
        events, mainHandler, { container }, { activityRef.get() },
        ::saveLaunchSnapshotIfNeeded,
    )

    /** What the user is actually looking at: the islands mounted, their order, and the canvas paint. */
    private var shown: NILayout = NILayout.EMPTY

    /**
     * Waiting moves to ShowingSnapshot or to Live; ShowingSnapshot moves to Live; Live is final.
     */
    private sealed interface LaunchPhase {
        data object Waiting : LaunchPhase
        data class Live(val sinceNanos: Long) : LaunchPhase
        data object ShowingSnapshot : LaunchPhase
    }

    private var launch: LaunchPhase = LaunchPhase.Waiting
    /**
     * True while one save is posted and has not run yet.
     */
    private var launchSaveQueued = false

    private val pageClock = NIPageClock()
    private val frameClock = NIFrameClock()
    private val scrollFollow = NIScrollFollow(pageClock, frameClock) { offsets -> container?.stepScrollOffsets(offsets) }
    private val offsetSession = NIOffsetSession(
        { report ->
            scrollFollow.offsets(report, frameClock.now()) { id -> container?.fingerScrollVelocity(id) }
        },
        { containers, reason ->
            events("scrollError", JSONObject().put("containers", JSONArray(containers)).put("reason", reason))
        },
    )
    /**
     * The last lifecycle state the host reported; replayed onto a container that is installed later.
     * Read and written only on the main thread.
     */
    private var hostResumed = true

    /**
     * Remembers the WebView and activity weakly; the container is built from the WebView later.
     */
    fun bind(webView: WebView?, activity: Activity?) {
        if (disposed) {
            return
        }
        webView?.let { this.webViewRef = WeakReference(it) }
        activity?.let { this.activityRef = WeakReference(it) }
    }

    /**
     * Installs the container beside the bound WebView once, on the main thread, then starts loading the
     * launch snapshot.
     */
    fun ensureContainer() {
        if (disposed) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { ensureContainer() }
            return
        }
        if (container != null) return
        val webView = webViewRef.get() ?: return
        // install returns null when the container cannot be placed yet; the next call tries again.
        container = NativeIslandsContainer.install(webView, pageClock, frameClock, scrollFollow, islands::setViewportVisible)
            ?: return
        // Pause or resume may have been reported before the container existed.
        container?.setResumed(hostResumed)
        loadLaunchSnapshot()
    }

    /**
     * Management writes are parsed on the calling thread and applied on the main thread, within the
     * session they were issued in.
     */
    fun submitLayout(
        envelope: JSONObject,
        failure: (String, String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        // The epoch is read before parsing, so a reset that lands while the envelope is being
        // parsed still fails this write.
        val epoch = session.get()
        // Taken before parsing so the page clock sample does not count parse time as transit time.
        val receivedAt = System.nanoTime()
        val layout = NILayoutPayload.read(envelope, failure) ?: return
        postInSession(epoch, failure) {
            applyLayout(layout, receivedAt, failure, complete)
        }
    }

    fun submitScrollOffsets(
        envelope: JSONObject,
        failure: (String, String) -> Unit,
        complete: () -> Unit,
    ) {
        val epoch = session.get()
        val receivedAt = System.nanoTime()
        val report = NIOffsetReport.read(envelope, failure) ?: return
        NITrace.offsetQueued(report.sequence, report.layoutSeq)
        postInSession(epoch, failure) {
            applyOffsets(report, receivedAt, failure, complete)
        }
    }

    fun submitCommand(
        envelope: JSONObject,
        failure: (String, String) -> Unit,
        complete: () -> Unit,
    ) {
        val epoch = session.get()
        val command = readCommand(envelope, failure) ?: return
        postInSession(epoch, failure) {
            applyCommand(command, failure, complete)
        }
    }

    /**
     * Runs [block] on the main thread unless a reset has come between issuing the operation and
     * running it, in which case it is failed instead.
     */
    private fun postInSession(epoch: Long, failure: (String, String) -> Unit, block: () -> Unit) {
        mainHandler.post {
            if (epoch == session.get()) {
                block()
            } else {
                failure("internal_error", RESET)
            }
        }
    }

    /**
     * Unlike submitScrollOffsets, this has no session check and no post, and no caller waits on
     * it, so rejections go out as scrollRejected events.
     */
    fun receiveScrollOffsets(message: String) {
        if (disposed) {
            return
        }
        val receivedAt = System.nanoTime()
        val envelope = parseObject(message)
        if (envelope == null) {
            reportScrollRejected("scroll offsets must be a JSON object")
            return
        }
        val rejected: (String, String) -> Unit = { _, reason -> reportScrollRejected(reason) }
        val report = NIOffsetReport.read(envelope, rejected) ?: return
        NITrace.offsetQueued(report.sequence, report.layoutSeq)
        applyOffsets(report, receivedAt, rejected)
    }

    /** Handles one operation per message (`id`, `operation`, `payload`) and answers through [reply]. */
    fun receiveDirect(message: String, reply: (String) -> Unit) {
        val outer = parseObject(message)
        if (outer == null) {
            reply(directError(null, "invalid_request", "operation payload must be a JSON object"))
            return
        }
        // The id is read before the disposed check so that even that error reply carries it.
        val id = (outer.opt("id") as? Number)?.toLong()
        if (disposed) {
            reply(directError(id, "internal_error", DISPOSED))
            return
        }
        val operation = outer.opt("operation") as? String
        val payload = outer.optJSONObject("payload")
        if (operation == null || payload == null) {
            reply(directError(id, "invalid_request", "operation payload must be an object"))
            return
        }
        val error: (String, String) -> Unit = { code, detail -> reply(directError(id, code, detail)) }
        when (operation) {
            "applyLayout" -> {
                val receivedAt = System.nanoTime()
                NILayoutPayload.read(payload, error)?.let { layout ->
                    applyLayout(layout, receivedAt, error) { result ->
                        reply(directResult(id, result))
                    }
                }
            }
            "command" -> readCommand(payload, error)?.let { command ->
                applyCommand(command, error) { reply(directResult(id, JSONObject())) }
            }
            else -> error("invalid_request", "unknown operation")
        }
    }

    private fun directResult(id: Long?, result: JSONObject): String {
        val response = JSONObject()
        id?.let { response.put("id", it) }
        response.put("result", result)
        return response.toString()
    }

    private fun directError(id: Long?, code: String, message: String): String {
        val response = JSONObject()
        id?.let { response.put("id", it) }
        response.put("error", JSONObject().put("code", code).put("message", message))
        return response.toString()
    }

    private fun applyLayout(
        layout: NILayout,
        receivedAt: Long,
        failure: (String, String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        if (disposed) {
            failure("internal_error", DISPOSED)
            return
        }
        // Each timestamped message adds a sample relating page time to the receive time.
        layout.sentAt?.let { pageClock.sample(it, receivedAt) }
        ensureContainer()
        // A session must stay with one format: layouts with a generation (0 or more) or layouts
        // without one. Mixing the two is refused.
        if (!offsetSession.adopt(layout.layoutSeq >= 0L)) {
            failure("invalid_request", "layout generation format does not match the rest of this session")
            return
        }
        // Compared with false so that a missing container does not count as an already-passed
        // generation.
        if (container?.acceptsLayout(layout.layoutSeq) == false) {
            // A generation the container has already passed is acknowledged without being applied.
            complete(NativeIslandsCapabilities.layoutAcknowledgement())
            return
        }
        // Only active islands need the native host; the comparison with true also fails when no
        // container is installed.
        if (layout.components.any { it.active } && container?.isBeside(webViewRef.get()) != true) {
            failure(
                "internal_error",
                "Native Islands could not install its native host because the WebView is not attached.",
            )
            return
        }
        // Captured before the phase becomes Live, which would hide that a snapshot was on screen.
        val replacesSnapshot = launch == LaunchPhase.ShowingSnapshot
        // The phase is set to Live only once, so the launch window is measured from the first
        // layout, not the latest. Nothing here moves it back out of Live.
        if (launch !is LaunchPhase.Live) {
            launch = LaunchPhase.Live(System.nanoTime())
        }
        val accepted = islands.accept(layout, replacesSnapshot)
        shown = layout.copy(
            components = accepted,
            scrollContainers = scrollFollow.layout(layout, offsetSession.holding),
        )
        container?.applyLedger(shown)
        saveLaunchSnapshotIfNeeded()
        NITrace.layoutInstalled(layout.layoutSeq)
        // Offsets held back until this layout's generation arrived are delivered now.
        container?.let(offsetSession::drain)
        // The acknowledgement carries the current page time from the same clock.
        complete(NativeIslandsCapabilities.layoutAcknowledgement(pageClock.pageTime(System.nanoTime())))
    }

    /** [complete] defaults to a no-op for offsets that arrive without a waiting caller. */
    private fun applyOffsets(
        report: NIOffsetReport,
        receivedAt: Long,
        failure: (String, String) -> Unit,
        complete: () -> Unit = {},
    ) {
        NITrace.offsetDequeued(report.sequence, report.layoutSeq)
        if (disposed) {
            failure("internal_error", DISPOSED)
            return
        }
        report.sentAt?.let { pageClock.sample(it, receivedAt) }
        offsetSession.deliver(report, container, failure, complete)
    }

    private fun reportScrollRejected(reason: String) = events("scrollRejected", JSONObject().put("reason", reason))

    /**
     * Deeply nested input can overflow the stack inside the parser; it is treated as an
     * unparseable message rather than crashing the receiving thread.
     */
    private fun parseObject(message: String): JSONObject? = try {
        JSONObject(message)
    } catch (e: JSONException) {
        null
    } catch (e: StackOverflowError) {
        null
    }

    private fun readCommand(
        envelope: JSONObject,
        failure: (String, String) -> Unit,
    ): NIIslandCommand? {
        NativeIslandsBridgeValidator.validateCommandOperation(envelope)?.let { error ->
            failure(error.code, error.message)
            return null
        }

        // Unchecked casts: they throw if the validator above lets a non-string value through.
        val island = envelope.opt("island") as String
        val islandType = envelope.opt("islandType") as String
        val method = envelope.opt("method") as String
        // A missing or non-object params value becomes an empty map.
        val params = envelope.opt("params") as? JSONObject ?: JSONObject()
        return NIIslandCommand(
            island,
            islandType,
            method,
            NativeIslandsJson.objectToMap(params),
            NativeIslandsBridgeValidator.commandInstance(envelope),
        )
    }

    private fun applyCommand(
        command: NIIslandCommand,
        failure: (String, String) -> Unit,
        complete: () -> Unit,
    ) {
        if (disposed) {
            failure("internal_error", DISPOSED)
            return
        }
        islands.command(command, failure, complete)
    }

    fun submitReset(
        envelope: JSONObject,
        failure: (String, String) -> Unit,
        complete: (JSONObject) -> Unit,
    ) {
        NativeIslandsBridgeValidator.validateOperation("reset", envelope)?.let { error ->
            failure(error.code, error.message)
            return
        }
        reset {
            complete(JSONObject())
        }
    }

    /**
     * Starts a new session: operations issued before this call are failed, and the islands are torn
     * down on the main thread, or kept while the launch snapshot is showing.
     */
    fun reset(complete: () -> Unit = {}) {
        // The counter advances before the teardown is posted, so every operation already queued
        // compares against the new value and fails instead of landing on state about to be
        // cleared.
        session.incrementAndGet()
        mainHandler.post {
            // complete still runs so the caller is not left waiting after dispose.
            if (disposed) {
                complete()
                return@post
            }
            // While the launch snapshot is showing, its islands stay on screen for the next layout.
            if (launch == LaunchPhase.ShowingSnapshot) {
                islands.resetKeepingIslands()
            } else {
                islands.destroyAll()
                shown = NILayout.EMPTY
            }
            clearScrollSession()
            complete()
        }
    }

    fun onHostResume() = setHostResumed(true)

    fun onHostPause() = setHostResumed(false)

    private fun setHostResumed(resumed: Boolean) {
        if (disposed) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Lifecycle changes are not tied to a session.
            mainHandler.post { setHostResumed(resumed) }
            return
        }
        // Stored so that a container installed later gets the same state.
        hostResumed = resumed
        islands.setHostResumed(resumed)
        container?.setResumed(resumed)
    }

    /** Tears everything down on the main thread; later calls do nothing. */
    fun dispose() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { dispose() }
            return
        }
        // Checked after the hop to the main thread, so two posted dispose calls tear down only
        // once.
        if (disposed) {
            return
        }
        // Set first so operations already queued behind this see it and fail.
        disposed = true
        islands.destroyAll()
        clearScrollSession()
        container?.uninstall()
        container = null
    }

    private fun clearScrollSession() {
        offsetSession.clear()
        scrollFollow.clear()
        pageClock.clear()
    }

    /**
     * Reads the launch snapshot off the main thread and shows it if nothing has been laid out yet.
     */
    private fun loadLaunchSnapshot() {
        // A snapshot is only worth loading before any layout or snapshot has been shown.
        if (launch !is LaunchPhase.Waiting) return
        val appContext = activityRef.get()?.applicationContext ?: return
        // The cache is read off the main thread; only showing the result posts back.
        Thread({
            val snapshot = NativeIslandsLaunchCache.load(appContext) ?: return@Thread
            mainHandler.post { showLaunchSnapshot(snapshot) }
        }, "NativeIslandsLaunchCache").start()
    }

    private fun showLaunchSnapshot(snapshot: NativeIslandsLaunchCache.Snapshot) {
        // Checked again on the main thread because a layout may have arrived while the file was
        // read; a Live phase or mounted islands must not be overwritten by the older snapshot.
        if (disposed || container == null || launch !is LaunchPhase.Waiting || !islands.isEmpty) return
        val components = islands.mountSnapshot(snapshot) {
            NativeIslandsLaunchCache.clear(activityRef.get()?.applicationContext)
        }
        // If nothing mounted, the phase stays Waiting so the first layout is not treated as
        // replacing a snapshot.
        if (components.isEmpty()) return
        val installed = components.mapTo(HashSet()) { it.id }
        shown = NILayout(
            components,
            snapshot.order.filter(installed::contains),
            canvasColor = snapshot.canvasColor,
        )
        container?.applyLedger(shown)
        launch = LaunchPhase.ShowingSnapshot
    }

    /**
     * While in the launch window, queues at most one pending save of what is shown.
     */
    private fun saveLaunchSnapshotIfNeeded() {
        // Several layouts in one turn of the main loop produce one save, and that save writes
        // whatever is shown when it runs.
        if (launchSaveQueued || !inLaunchWindow()) return
        launchSaveQueued = true
        mainHandler.post {
            // Cleared before the checks so a later layout can queue a save even if this one is
            // skipped.
            launchSaveQueued = false
            if (disposed || !inLaunchWindow()) return@post
            NativeIslandsLaunchCache.save(activityRef.get()?.applicationContext, shown, islands::properties)
        }
    }

    /**
     * False in every phase other than Live.
     */
    private fun inLaunchWindow() = (launch as? LaunchPhase.Live)
        ?.let { NativeIslandsLaunchCache.inLaunchWindow(it.sinceNanos, System.nanoTime()) }
        ?: false
}
