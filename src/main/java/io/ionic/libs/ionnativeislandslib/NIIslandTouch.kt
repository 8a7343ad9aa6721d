package io.ionic.libs.ionnativeislandslib

import android.view.View

/** A touch host view paired with the axes it can scroll. */
class NIIslandTouch(
  val host: View,
  val scrollsX: Boolean,
  val scrollsY: Boolean,
  /** Edge flags for the x and y axes, if any. */
  val edge: Pair<Boolean, Boolean>?,
)
