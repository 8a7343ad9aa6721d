package io.ionic.libs.ionnativeislandslib

/**
 * Where an island's scroll container sits. `DOCUMENT` (the default)
 * scrolls with the page; `VIEWPORT` is `position: fixed`, pinned to the
 * viewport so it does not follow the page scroll.
 */
enum class NICoordinateSpace {
    DOCUMENT,
    VIEWPORT,
    ;

    /**
     * The match is case-sensitive, so "Viewport" or "VIEWPORT" also falls back to DOCUMENT.
     */
    companion object {
        /** `"viewport"` maps to [VIEWPORT]; anything else, null included, to [DOCUMENT]. */
        fun of(name: String?): NICoordinateSpace =
            if (name == "viewport") VIEWPORT else DOCUMENT
    }
}
