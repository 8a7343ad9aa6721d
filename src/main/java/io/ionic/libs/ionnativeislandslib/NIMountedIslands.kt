package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.os.Handler
import android.os.Looper

import org.json.JSONObject

// Owns every mounted island's state: mount, create/update dispatch, property
// mirroring, instance tracking, pruning, errors, portal transfer, and host
// resume/pause forwarding.
internal class NIMountedIslands(
    private val events: (name: String, payload: JSONObject) -> Unit,
    private val mainHandler: Handler,
    private val stage: () -> NIIslandStage?,
    private val activity: () -> Activity?,
    private val propertiesChanged: () -> Unit,
) {
    // Per-component bookkeeping. The entry can exist before its island, so
    // commands that arrive before mounting are queued in `pending`.
    private class Entry {
        var type: String? = null
        val pending = mutableListOf<NIIslandCommand>()
        var errored: Boolean = false
        // The instance the last create applied; tagged onto islandError and
        // island events. A create with the same instance updates, a different
        // one recreates the island.
        var instance: Int? = null
        var island: NativeIsland? = null
        // Property set mirrored from create/update.
        var properties: MutableMap<String, Any?>? = null
        var fromSnapshot: Boolean = false
        // A portal claimed by the latest layout, even when the component arrived
        // as a command before the island view was created.
        var portal: String? = null

        // The component left the page: forget its page state but keep the
        // mounted island so a successor's portal claim can collect it.
        fun forgetPage() {
            type = null
            pending.clear()
            errored = false
            instance = null
            // Properties and the island survive.
        }

        val isEmpty: Boolean
            get() = type == null && island == null && pending.isEmpty() &&
                !errored && instance == null && properties == null && !fromSnapshot
    }

    private val entries = HashMap<String, Entry>()
    private var hostResumed = true

    val isEmpty: Boolean
        get() = entries.values.all { it.island == null }

    private fun islands(): List<NativeIsland> = entries.values.mapNotNull { it.island }

    fun setViewportVisible(id: String, visible: Boolean) {
        entries[id]?.island?.setViewportVisible(visible)
    }

    fun properties(id: String): Map<String, Any?> = entries[id]?.properties?.toMap().orEmpty()

    fun setHostResumed(resumed: Boolean) {
        hostResumed = resumed
        for (island in islands()) if (resumed) island.onResume() else island.onPause()
    }

    // Accept one frame's components, transferring portal-claimed islands before
    // pruning. Returns the components that survive acceptance.
    fun accept(layout: NILayout, adoptSnapshot: Boolean): List<IslandComponent> {
        // Transfer must run before retain and pruning: retain would wipe a donor's type, pending
        // commands and instance, and pruning would destroy its island.
        transferPortalsAndSnapshotIslands(layout.components, adoptSnapshot)
        retain(layout.components.map { it.id }.toSet())
        val accepted = mutableListOf<IslandComponent>()
        for (component in layout.components) {
            // A type mismatch drops the component from the result, so destroyIslandsOutside
            // destroys its island.
            val survivor = if (!registerType(component.id, component.type)) {
                reportError(component.id, "invalid_request: component type does not match its registered layout type")
                null
            } else if (!component.active) {
                component
            } else {
                val entry = NativeIslandsRegistry.entry(component.type)
                val cutoutOwned = layout.cutouts[component.id].orEmpty()
                // A surface that must stay unobscured is unprotected off the
                // overlay plane, or when one of its exclusions is not a cutout.
                val unobscuredSurface = entry?.requiresUnobscuredSurface == true
                val unprotectedSurface = unobscuredSurface &&
                    (component.plane != NIHostPlane.OVERLAY || layout.exclusions[component.id].orEmpty().any { it !in cutoutOwned })
                if (unprotectedSurface) {
                    reportError(component.id, "unsupported_surface: protected native surface is below the WebView or shown where it cannot take touches")
                }
                // A disabled copy has its portal cleared, so no portal is recorded for it.
                if (unprotectedSurface || !ensureIsland(component.id, component.type)) component.copy(active = false, portal = null)
                else component
            }
            if (survivor != null) accepted.add(survivor)
        }
        val liveIds = accepted.mapTo(HashSet()) { it.id }
        // Accepted ids include the disabled copies, so their islands are kept.
        destroyIslandsOutside(liveIds)
        // Portals are recorded only after pruning, for components that survived.
        for (component in accepted) entries[component.id]?.portal = component.portal
        return accepted
    }

    // Deliver one native command; failure/success map to the ack callbacks.
    fun command(command: NIIslandCommand, failure: (String, String) -> Unit, complete: () -> Unit) {
        // The registered layout type is authoritative.
        val registeredType = entries[command.island]?.type
        if (registeredType != null && registeredType != command.type) {
            failure("invalid_request", "component type does not match its registered layout type")
            return
        }
        commandError(command.island, command.type, command.method, command.params)?.let {
            failure(it.code, it.message)
            return
        }
        // Re-register the command's type before the entry decides delivery.
        registerType(command.island, command.type)
        val entry = entry(command.island)
        val island = entry.island
        if (island != null) {
            try {
                deliver(command.island, island, command.method, command.params, command.instance)
            } catch (t: Throwable) {
                // A handler failure discards the island and surfaces this
                // command's ack error.
                failIsland(command.island, t)
                failure("handler_failed", t.message ?: "native command handler failed")
                return
            }
        } else if (entry.errored) {
            failure("handler_failed", "native component failed to mount")
            return
        } else {
            // Queued commands are delivered by ensureIsland once a frame mounts the island.
            entry.pending.add(command)
        }
        complete()
    }

    // Mount a launch snapshot's islands. Nothing is created when any saved type
    // is no longer registered.
    fun mountSnapshot(
        snapshot: NativeIslandsLaunchCache.Snapshot,
        createFailed: () -> Unit,
    ): List<IslandComponent> {
        // All or nothing: one unregistered type and no snapshot island is mounted.
        if (!snapshot.entries.all { NativeIslandsRegistry.entry(it.component.type) != null }) return emptyList()
        val mounted = mutableListOf<IslandComponent>()
        for (entry in snapshot.entries) {
            val id = entry.component.id
            registerType(id, entry.component.type)
            // A null from constructIsland has already reported the error.
            val island = constructIsland(id, entry.component.type) ?: continue
            try {
                island.create(entry.properties)
            } catch (e: Exception) {
                (island as? NativeIslandEventEmitting)?.eventSink = null
                stage()?.removeIsland(id)
                // The entry is dropped entirely, so no errored state is left behind.
                this.entries.remove(id)
                runCatching { island.onDestroy() }
                createFailed()
                continue
            }
            val state = this.entry(id)
            // The map is copied so later updates don't change the snapshot's properties.
            state.properties = HashMap(entry.properties)
            // The first create for this island then only updates it (see create).
            state.fromSnapshot = true
            state.portal = entry.component.portal
            mounted.add(entry.component)
        }
        return mounted
    }

    // New page: forget pending commands, errors and instances, but keep mounted
    // islands and their types.
    fun resetKeepingIslands() {
        for (entry in entries.values) {
            val type = entry.type
            entry.forgetPage()
            // A mounted island keeps its type.
            if (entry.island != null) entry.type = type
        }
        entries.values.removeAll { it.isEmpty }
    }

    fun destroyAll() {
        stage()?.removeAllIslands()
        for (island in islands()) island.onDestroy()
        entries.clear()
    }

    private fun entry(id: String): Entry = entries.getOrPut(id) { Entry() }

    // Registers the type on first sight; returns whether it matches the
    // registered one.
    private fun registerType(id: String, type: String): Boolean {
        val entry = entry(id)
        if (entry.type == null) entry.type = type
        return entry.type == type
    }

    private fun retain(ids: Set<String>) {
        // The iterator allows removal while walking the map.
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val (id, entry) = iterator.next()
            if (id in ids) continue
            // Forget the page's per-lifetime state but keep a mounted island,
            // so a successor's same-type portal claim can collect it instead of
            // recreating it.
            entry.forgetPage()
            if (entry.isEmpty) iterator.remove()
        }
    }

    // Destroy every mounted island whose id is not live, then forget the
    // remaining page state outside the live ids.
    private fun destroyIslandsOutside(liveIds: Set<String>) {
        // The entries are copied first because the loop removes from the map.
        for ((id, entry) in entries.entries.toList()) {
            val island = entry.island ?: continue
            if (id in liveIds) continue
            stage()?.removeIsland(id)
            island.onDestroy()
            entries.remove(id)
        }
        // Ids without a mounted island are still in the map; this clears their page state.
        retain(liveIds)
    }

    private fun ensureIsland(id: String, type: String): Boolean {
        val entry = entries[id]
        // An errored entry gets no new island until forgetPage clears the flag.
        if (entry?.errored == true) return false
        entry?.island ?: constructIsland(id, type) ?: return false
        return deliverPending(id)
    }

    private fun constructIsland(id: String, type: String): NativeIsland? {
        val entry = NativeIslandsRegistry.entry(type)
        val stage = stage()
        val activity = activity()
        if (entry == null || stage == null || activity == null) {
            // A missing stage or activity is reported with the same unknown_type reason.
            reportError(id, "unknown_type: $type")
            return null
        }
        val island = try {
            entry.factory(stage.viewContext, activity)
        } catch (error: Exception) {
            // An anonymous class has an empty simple name, hence the "Exception" fallback.
            reportError(id, "handler_failed: factory for $type threw ${error::class.java.simpleName.ifEmpty { "Exception" }}")
            return null
        } ?: run {
            // A factory that declines is reported like a missing registration.
            reportError(id, "unknown_type: $type")
            return null
        }
        // The entry must point at this island before events flow, since the sink drops events from
        // any island that is not the entry's.
        this.entry(id).island = island
        bindEventSink(id, island)
        // Hand the island's view to the stage with the registration's settings.
        stage.setIslandView(id, island.view, entry.accessibility, entry.requiresUnobscuredSurface)
        // A new island starts in the host's current resumed or paused state.
        if (hostResumed) island.onResume() else island.onPause()
        return island
    }

    // Deliver the commands that queued before the island was mounted.
    private fun deliverPending(id: String): Boolean {
        val entry = entries[id] ?: return true
        // The queue is emptied up front; after a failure the remaining commands are dropped.
        val pending = entry.pending.toList()
        entry.pending.clear()
        for (command in pending) {
            // The island is read again each time, since a create with a new instance may replace
            // it or clear it.
            val island = entries[id]?.island ?: return false
            try {
                deliver(id, island, command.method, command.params, command.instance)
            } catch (t: Throwable) {
                // A handler failure tears the island down and reports it.
                failIsland(id, t)
                return false
            }
        }
        return true
    }

    private fun failIsland(id: String, throwable: Throwable) {
        entries[id]?.let { entry ->
            val island = entry.island
            if (island != null) {
                // Clearing this first means events the island emits during cleanup are dropped.
                entry.island = null
                // Cleanup failures must not stop the error report.
                runCatching {
                    (island as? NativeIslandEventEmitting)?.eventSink = null
                    stage()?.removeIsland(id)
                }
                runCatching { island.onDestroy() }
            }
        }
        reportError(id, "handler_failed: ${throwable.message ?: "native command handler failed"}")
    }

    // Forwards an island's events onto the bridge on the main thread, tagged
    // with the entry's current instance when it has one. Events from an island
    // that is no longer the component's live island are dropped.
    private fun bindEventSink(id: String, island: NativeIsland) {
        val emitting = island as? NativeIslandEventEmitting ?: return
        emitting.eventSink = { name, payloadJson ->
            val payload = nativeIslandEventPayload(id, payloadJson)
            val emit = Runnable {
                entries[id]?.let { entry ->
                    if (entry.island === island) {
                        // The instance is read when the event is emitted, not when the island
                        // raised it.
                        entry.instance?.let { payload.put("instance", it) }
                        events(name, payload)
                    }
                }
            }
            // A posted event still checks at run time that the island is live.
            if (Looper.myLooper() == Looper.getMainLooper()) emit.run() else mainHandler.post(emit)
        }
    }

    // Applies a create or update command to the island; update merges its
    // properties into the mirrored set.
    private fun deliver(id: String, island: NativeIsland, method: String, properties: Map<String, Any?>, instance: Int?) {
        when (method) {
            "create" -> create(id, island, properties, instance!!)
            "update" -> {
                val state = entry(id)
                (state.properties ?: HashMap<String, Any?>().also { state.properties = it })
                    .putAll(properties)
                island.update(properties)
            }
            else -> throw IllegalArgumentException("unsupported native component command '$method'")
        }
        // Observers are notified after the island applied the state.
        propertiesChanged()
    }

    private fun create(id: String, island: NativeIsland, properties: Map<String, Any?>, instance: Int) {
        val entry = entry(id)
        // Create replaces the mirrored properties; update merges into them.
        entry.properties = HashMap(properties)
        val previous = entry.instance
        entry.instance = instance
        // A snapshot island was already created with saved properties, so its first create only
        // updates it and records the instance.
        if (entry.fromSnapshot) {
            entry.fromSnapshot = false
            island.update(properties)
            return
        }
        if (previous == null) {
            // Nothing to compare against — including a component a reload
            // forgot while its island survived.
            island.create(properties)
        } else if (previous == instance) {
            island.update(properties)
        } else {
            // A new instance replaces the island: the replacement is constructed
            // before the old island is destroyed.
            (island as? NativeIslandEventEmitting)?.eventSink = null
            val replacement = constructIsland(id, entry.type!!)
            // constructIsland has reported the error; the view and mirrored state are cleared.
            if (replacement == null) {
                stage()?.removeIsland(id)
                entry.island = null
                entry.properties = null
            }
            island.onDestroy()
            // A throw here reaches the caller, which fails the new island.
            replacement?.create(properties)
        }
    }

    private fun reportError(id: String, reason: String) {
        val entry = entry(id)
        // Without a committed instance, fall back to the newest queued command's
        // instance.
        val instance = entry.instance ?: entry.pending.lastOrNull { it.instance != null }?.instance
        // Pending commands and the instance are cleared even when an error was already reported.
        entry.pending.clear()
        entry.instance = null
        // Only the first error per page lifetime emits islandError.
        if (entry.errored) return
        entry.errored = true
        events("islandError", JSONObject().put("island", id).put("reason", reason).also {
            if (instance != null) it.put("instance", instance)
        })
    }

    private fun transferPortalsAndSnapshotIslands(components: List<IslandComponent>, adoptSnapshot: Boolean) {
        // Ids of active incoming components; an island under one of these ids is never taken as a
        // donor.
        val activeIncomingIds = components.filterTo(HashSet()) { it.active }.mapTo(HashSet()) { it.id }
        val claimedDonors = HashSet<String>()
        // An active component without an island adopts a same-type island that
        // no incoming component owns: the one whose portal matches, otherwise
        // (when adopting a snapshot) a snapshot island. Candidates go in id order.
        for (component in components) {
            if (!component.active) continue
            // A component that already has an island keeps it and adopts nothing.
            if (entries[component.id]?.island != null) continue
            val candidates = entries.filter { (id, entry) ->
                entry.island != null && id !in activeIncomingIds && id !in claimedDonors && entry.type == component.type
            }.keys.sorted()
            // An empty portal counts as no portal claim.
            val portal = component.portal?.ifEmpty { null }
            val donorId = portal?.let { requested -> candidates.firstOrNull { entries[it]?.portal == requested } }
                ?: candidates.firstOrNull { adoptSnapshot && entries[it]?.fromSnapshot == true }
                ?: continue
            // Removing the donor entry keeps retain and destroyIslandsOutside from touching the
            // moved island.
            val donor = entries.remove(donorId) ?: continue
            val island = donor.island ?: continue
            claimedDonors.add(donorId)
            val entry = entry(component.id)
            entry.island = island
            bindEventSink(component.id, island)
            donor.type?.let { entry.type = it }
            // The donor's queued commands go ahead of any already queued on the successor, so
            // their order holds.
            entry.pending.addAll(0, donor.pending)
            if (donor.errored) entry.errored = true
            // An instance the successor already has wins over the donor's.
            if (entry.instance == null) entry.instance = donor.instance
            donor.properties?.let { entry.properties = it }
            if (donor.fromSnapshot) entry.fromSnapshot = true
            entry.portal = donor.portal
            stage()?.transferIsland(donorId, component.id)
        }
    }
}
