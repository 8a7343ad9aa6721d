package io.ionic.libs.ionnativeislandslib

/** Translation that moves a culled view off screen. */
private const val CULLED_TRANSLATION_PX = -100_000f
