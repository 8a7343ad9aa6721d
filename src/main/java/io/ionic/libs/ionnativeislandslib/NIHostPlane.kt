package io.ionic.libs.ionnativeislandslib

/** A host's z-plane. */
enum class NIHostPlane {
    /** Behind the content. */
    UNDERLAY,

    /** Above the content. */
    OVERLAY,
    ;

    companion object {
        /**
         * Any name other than exactly "overlay", including unknown values, maps to UNDERLAY.
         */
        fun of(name: String): NIHostPlane = if (name == "overlay") OVERLAY else UNDERLAY
    }
}
