package io.ionic.libs.ionnativeislandslib

/**
 * A scroll offset sampled at [atMs].
 */
class NIScrollSeen(
    val atMs: Double,
    val x: Float,
    val y: Float,
)
