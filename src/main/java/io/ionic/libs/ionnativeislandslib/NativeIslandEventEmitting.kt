package io.ionic.libs.ionnativeislandslib

/** Capability for islands that emit events. */
interface NativeIslandEventEmitting {
    /**
     * This is nullable, so emitting code must use a safe call when no sink is attached.
     */
    var eventSink: ((event: String, detail: Map<String, Any>) -> Unit)?
}
