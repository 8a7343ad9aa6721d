package io.ionic.libs.ionnativeislandslib

// Underlay bleed, in pixels.
private const val UNDERLAY_BLEED_PX = 2
