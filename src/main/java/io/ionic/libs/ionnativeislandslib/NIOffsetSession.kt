package io.ionic.libs.ionnativeislandslib

/**
 * The offset-bearing operations' per-session sequencer: the versioned-or-unversioned format fixed
 * on the first request and the single held later request.
 *
 * **Ordering.** Future-generation offsets are held; stale offsets are dropped.
 */
internal class NIOffsetSession(
    /** Widens an offset delivery to the scroller state it settles. */
    private val follow: (NIOffsetReport) -> List<NIScrollOffset>,
    private val scrollError: (ids: List<String>, message: String) -> Unit,
) {
    /**
     * Versioned is a class, not an object, because it carries the mutable held report; each
     * adoption makes a fresh one.
     */
    private sealed interface Format {
        data object Unknown : Format
        data object Unversioned : Format
        class Versioned : Format {
            var held: NIOffsetReport? = null
        }
    }
    private var format: Format = Format.Unknown

    /** Whether a future-generation offset awaits installation. */
    val holding: Boolean get() = (format as? Format.Versioned)?.held != null

    /**
     * Resetting to Unknown also drops any held report and lets the next request choose the format
     * again.
     */
    fun clear() {
        format = Format.Unknown
    }

    /**
     * Adopts the counter shape of the first offset-bearing request as the session's format and
     * returns whether [versioned] matches it (it must, for the session's whole life).
     */
    fun adopt(versioned: Boolean): Boolean = when (val current = format) {
        Format.Unknown -> {
            format = if (versioned) Format.Versioned() else Format.Unversioned
            true
        }
        Format.Unversioned -> !versioned
        is Format.Versioned -> versioned
    }

    /**
     * Delivers one validated generation's resting offsets: applied (`complete`), held when the
     * generation is ahead of the installed one or no container is present, dropped when stale —
     * and a format mismatch or an invalid result is [failure]'s `invalid_request`.
     */
    fun deliver(
        report: NIOffsetReport,
        container: NativeIslandsContainer?,
        failure: (code: String, message: String) -> Unit,
        complete: () -> Unit,
    ) {
        val envelopeSequence = report.sequence
        // A non-negative layoutSeq counts as versioned. A mismatch with the adopted format is
        // refused before anything is held or applied.
        if (!adopt(report.layoutSeq >= 0)) {
            failure("invalid_request", "scroll offsets must use the same generation format as this session")
            return
        }
        // Without a container the report is held and acknowledged. Under the unversioned format
        // hold keeps nothing, so the report is dropped.
        val pinned = container ?: run {
            hold(report)
            complete()
            return
        }
        NITrace.offsets(envelopeSequence, report.layoutSeq) {
            when (val result = pinned.applyScrollOffsets(report, followed(report))) {
                NIScrollOffsetResult.Applied -> {
                    NITrace.offsetOutcome(envelopeSequence, "applied")
                    complete()
                }
                NIScrollOffsetResult.Stale -> {
                    // A newer generation already installed.
                    NITrace.offsetOutcome(envelopeSequence, "stale")
                    complete()
                }
                NIScrollOffsetResult.Future -> {
                    NITrace.offsetOutcome(envelopeSequence, "held")
                    hold(report)
                    complete()
                }
                is NIScrollOffsetResult.Invalid -> {
                    // Only the invalid result skips complete(); the request ends with the failure
                    // alone.
                    NITrace.offsetOutcome(envelopeSequence, "refused")
                    failure("invalid_request", result.message)
                }
            }
        }
    }

    /**
     * Releases the held generation once THIS container has installed at least that generation, then
     * re-delivers it when it matches the installed one. A stale generation is dropped.
     */
    fun drain(container: NativeIslandsContainer) {
        val versioned = format as? Format.Versioned ?: return
        val held = versioned.held ?: return
        val observedLayoutSeq = container.installedLayoutSeq
        if (held.layoutSeq > observedLayoutSeq) return
        // Cleared before the stale check, so a generation older than the installed one is
        // discarded.
        versioned.held = null
        if (held.layoutSeq < observedLayoutSeq) return
        NITrace.heldDrained(held.sequence, observedLayoutSeq)
        // The drained generation re-delivers through [followed] too.
        val result = container.applyScrollOffsets(held, followed(held))
        // No request is waiting here, so an invalid result is reported through scrollError for
        // every held id.
        if (result is NIScrollOffsetResult.Invalid) {
            scrollError(held.offsets.map { it.id }, result.message)
        }
    }

    /**
     * follow sees the report narrowed to the offsets the container admitted.
     */
    private fun followed(report: NIOffsetReport): (List<NIScrollOffset>) -> List<NIScrollOffset> =
        { admitted -> follow(report.copy(offsets = admitted)) }

    private fun hold(report: NIOffsetReport) {
        val versioned = format as? Format.Versioned ?: return
        val pending = versioned.held
        // Keeps whichever report is later by (layoutSeq, sequence): pending (5, 12) survives an
        // incoming (5, 10), while (6, 1) replaces it.
        val later = pending != null && (
            pending.layoutSeq > report.layoutSeq ||
                (pending.layoutSeq == report.layoutSeq && pending.sequence >= report.sequence)
            )
        if (later) return
        versioned.held = report
    }
}
