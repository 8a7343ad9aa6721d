/*
 * Wraps Android trace sections and instant markers for offset, layout and drag events. Nothing is
 * recorded below Android Q or while tracing is off, and marker names are built lazily, so disabled
 * tracing does no string work.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Build
import android.os.Trace

internal object NITrace {
    fun enabled(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled()

    inline fun offsets(sequence: Long, layoutSeq: Long, body: () -> Unit) {
        if (!enabled()) return body()
        Trace.beginSection("NI.offsets#$sequence@$layoutSeq")
        // The finally block ends the section even if body throws, so begin and end calls stay
        // paired.
        try {
            body()
        } finally {
            Trace.endSection()
        }
    }

    private inline fun marker(name: () -> String) {
        if (enabled()) mark(name())
    }

    private fun mark(name: String) {
        // An empty section serves as a point-in-time marker.
        Trace.beginSection(name)
        Trace.endSection()
    }

    fun offsetQueued(sequence: Long, layoutSeq: Long) = marker { "NI.offsets#$sequence@$layoutSeq=queued" }

    fun offsetDequeued(sequence: Long, layoutSeq: Long) = marker { "NI.offsets#$sequence@$layoutSeq=dequeued" }

    fun offsetOutcome(sequence: Long, outcome: String) = marker { "NI.offsets#$sequence=$outcome" }

    fun heldDrained(sequence: Long, installedLayoutSeq: Long) = marker { "NI.held#$sequence@$installedLayoutSeq" }

    fun layoutInstalled(layoutSeq: Long) = marker { "NI.layout#$layoutSeq=installed" }

    fun fingerDrag(message: () -> String) = marker { "NI.fingerDrag ${message()}" }
}
