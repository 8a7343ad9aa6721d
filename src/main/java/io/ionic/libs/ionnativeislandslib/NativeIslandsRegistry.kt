/*
 * Keeps one process-wide map from component name to an Entry holding the accessibility mode, the
 * unobscured-surface flag and a factory. Registration fills the map, unregistration removes from
 * it, and make looks up a name and calls its factory. Every map access runs under the object's
 * lock.
 */
package io.ionic.libs.ionnativeislandslib

import android.app.Activity
import android.content.Context

object NativeIslandsRegistry {
  data class Entry(
    val accessibility: NativeIslandAccessibility,
    val requiresUnobscuredSurface: Boolean,
    val factory: (Context, Activity) -> NativeIsland?,
  )

  private val entries = HashMap<String, Entry>()

  /**
   * Register a factory for [componentName] (what web content names `componentName` in `nativeIslands.open`).
   * [accessibility] and [requiresUnobscuredSurface] are declared by the caller. Registering the same
   * [componentName] again with different options fails.
   */
  @JvmStatic
  @Synchronized
  fun register(
    componentName: String,
    accessibility: NativeIslandAccessibility,
    requiresUnobscuredSurface: Boolean,
    factory: (Context, Activity) -> NativeIsland?,
  ) {
    require(validIdentifier(componentName)) {
      "componentName must be a valid native component identifier"
    }
    val existing = entries[componentName]
    /**
     * The same name can be registered again with a new factory only if both options match. For
     * example, registering with WEB and false and then again with WEB and false succeeds, but the
     * second call with WEB and true throws IllegalArgumentException.
     */
    require(
      existing == null ||
        (existing.accessibility == accessibility && existing.requiresUnobscuredSurface == requiresUnobscuredSurface),
    ) {
      "native component '$componentName' is already registered with different options"
    }
    entries[componentName] = Entry(accessibility, requiresUnobscuredSurface, factory)
  }

  @JvmStatic
  @JvmOverloads
  fun register(
    componentName: String,
    accessibility: NativeIslandAccessibility = NativeIslandAccessibility.WEB,
    factory: (Context, Activity) -> NativeIsland?,
  ) {
    // This shorter overload always passes false for requiresUnobscuredSurface.
    register(componentName, accessibility, false, factory)
  }

  /**
   * Remove [componentName] only when [factory] is still the registered factory.
   */
  @JvmStatic
  @Synchronized
  fun unregister(componentName: String, factory: (Context, Activity) -> NativeIsland?) {
    // The check uses identity (===), so an older caller cannot remove a factory that a later
    // registration put in its place.
    if (entries[componentName]?.factory === factory) entries.remove(componentName)
  }

  /**
   * Only the lookup holds the lock, so the factory runs outside it. The result is null for an
   * unknown name or when the factory returns null.
   */
  @JvmStatic
  fun make(componentName: String, context: Context, activity: Activity): NativeIsland? =
    entry(componentName)?.factory?.invoke(context, activity)

  @Synchronized
  internal fun entry(type: String): Entry? = entries[type]

}
