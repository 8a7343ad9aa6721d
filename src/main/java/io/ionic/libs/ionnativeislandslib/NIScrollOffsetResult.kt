package io.ionic.libs.ionnativeislandslib

/**
 * Outcome of applying a new set of scroller offsets.
 */
sealed interface NIScrollOffsetResult {

    data object Applied : NIScrollOffsetResult

    data object Future : NIScrollOffsetResult

    data object Stale : NIScrollOffsetResult

    /**
     * The offsets were rejected; [message] says why.
     */
    data class Invalid(val message: String) : NIScrollOffsetResult
}
