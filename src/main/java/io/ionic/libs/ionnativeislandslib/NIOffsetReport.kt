package io.ionic.libs.ionnativeislandslib

import org.json.JSONObject

/**
 * One validated `NI.scrollOffsets` operation.
 *
 *  - `sequence`            — delivery sequence number.
 *  - `layoutSeq`           — layout generation the offsets belong to.
 *  - `offsets`             — one resting offset per named scroller.
 *  - `documentOffsetY`     — page scroll at capture; null when absent.
 *  - `sentAt`              — send timestamp; null when absent.
 *  - `documentScrollRange` — the document's scroll range at capture; null when absent.
 */
data class NIOffsetReport(
    val sequence: Long,
    val layoutSeq: Long,
    val offsets: List<NIScrollOffset>,
    val documentOffsetY: Float?,
    val sentAt: Double?,
    val settled: Boolean,
    val documentScrollRange: NIDocumentScrollRange? = null,
) {
    companion object {
        /**
         * Validate the envelope, read the generation with the shared reader, and decode the offsets.
         * On a validation failure or a missing generation the failure is delivered to the bridge and
         * null is returned - there is no partial result.
         */
        fun read(envelope: JSONObject, failure: (code: String, message: String) -> Unit): NIOffsetReport? {
            // Validation runs first, so once it passes, `sequence` and `offsets` below are read
            // without fallbacks.
            NativeIslandsBridgeValidator.validateScrollOffsetsOperation(envelope)?.let {
                failure(it.code, it.message)
                return null
            }
            val generations = NativeIslandsBridgeValidator.readGenerations(envelope, "layoutSeq")
            // Only the first generation read for `layoutSeq` is used, and a null result fails the
            // whole report.
            val layoutSeq = generations?.get(0) ?: run {
                failure("invalid_request", "layoutSeq must be a non-negative integer")
                return null
            }
            val offsetsJson = envelope.getJSONArray("offsets")
            // Optional fields fall back rather than fail: a missing or non-numeric
            // `documentOffsetY` or `sentAt` becomes null, and `settled` defaults to false.
            return NIOffsetReport(
                sequence = (envelope.opt("sequence") as Number).toLong(),
                layoutSeq = layoutSeq,
                offsets = (0 until offsetsJson.length()).map { index ->
                    val item = offsetsJson.getJSONObject(index)
                    // Coordinates are read as doubles and narrowed to Float.
                    NIScrollOffset(
                        id = item.getString("id"),
                        x = item.getDouble("x").toFloat(),
                        y = item.getDouble("y").toFloat(),
                    )
                },
                documentOffsetY = (envelope.opt("documentOffsetY") as? Number)?.toFloat(),
                sentAt = (envelope.opt("sentAt") as? Number)?.toDouble(),
                settled = envelope.optBoolean("settled", false),
                documentScrollRange = documentScrollRange(envelope),
            )
        }
    }
}
