package io.ionic.libs.ionnativeislandslib

import android.content.Context
import android.view.View

/** The island surface: an island is a View mounted by id. */
interface NIIslandStage {
  /** Mounts [view] as the island identified by [id]. */
  fun setIslandView(
    id: String,
    view: View,
    accessibility: NativeIslandAccessibility,
    protectedSurface: Boolean,
  )

  fun transferIsland(oldId: String, newId: String)

  /** Removes the island identified by [id]. */
  fun removeIsland(id: String)

  /**
   * Unlike [removeIsland], this takes no id and removes every island.
   */
  fun removeAllIslands()

  val viewContext: Context
}
