package io.ionic.libs.ionnativeislandslib

/**
 * A scroller's current offset, keyed by its id.
 */
data class NIScrollOffset(
    val id: String,
    val x: Float,
    val y: Float,
)
