/*
 * Builds the JSON objects this renderer reports. The session capabilities always hold the seven
 * API-independent flags, and add projection3d from API 29 and backdropBlur from API 31. The layout
 * acknowledgement carries heldOffsets and an optional appliedAt.
 */
package io.ionic.libs.ionnativeislandslib

import android.os.Build
import org.json.JSONObject

/** Capabilities this Android renderer advertises. */
internal object NativeIslandsCapabilities {
    /**
     * HELD_OFFSETS is the one key that both builders write, so changing its value changes both
     * payloads.
     */
    const val HELD_OFFSETS = "heldOffsets"
    const val TINT_ALPHA_GRADIENT = "tintAlphaGradient"
    const val MOTION_SCALE = "motionScale"
    const val SCROLL_TIMELINES = "scrollTimelines"
    const val POINTER_DRAGS = "pointerDrags"
    const val STICKY_SCROLLERS = "stickyScrollers"
    const val NESTED_STICKY = "nestedSticky"
    const val PROJECTION_3D = "projection3d"
    const val BACKDROP_BLUR = "backdropBlur"

    // 3D projection needs API 29 and backdrop blur needs API 31.
    @JvmStatic
    fun sessionCapabilities(): JSONObject =
        JSONObject()
            .put(HELD_OFFSETS, true)
            .put(TINT_ALPHA_GRADIENT, true)
            .put(MOTION_SCALE, true)
            .put(SCROLL_TIMELINES, true)
            .put(POINTER_DRAGS, true)
            .put(STICKY_SCROLLERS, true)
            .put(NESTED_STICKY, true)
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(PROJECTION_3D, true) }
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) put(BACKDROP_BLUR, true) }

    /** Builds a layout acknowledgement; `appliedAt` is included only when finite. */
    @JvmStatic
    fun layoutAcknowledgement(appliedAt: Double? = null): JSONObject =
        JSONObject().put(HELD_OFFSETS, true).apply {
            if (appliedAt != null && appliedAt.isFinite()) put("appliedAt", appliedAt)
        }
}
