/*
 * Routes a touch stream to one owner. DOWN sets the owner from its hit target, each later action
 * reports that owner, and UP or CANCEL clears it after reporting. handOff and detach change the
 * owner mid-stream.
 */
package io.ionic.libs.ionnativeislandslib

/**
 * Tracks which target owns the current touch stream.
 */
class NIGestureRouteState<T> {
    enum class Action { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }

    data class Route<T>(
        val target: T?,
        val consume: Boolean,
    )

    private sealed interface Owner<out T> {
        data object None : Owner<Nothing>
        data class Target<T>(val target: T) : Owner<T>
        data object Detached : Owner<Nothing>
    }

    private var owner: Owner<T> = Owner.None

    fun route(action: Action, downTarget: T? = null): Route<T> {
        if (action == Action.DOWN) {
            owner = downTarget?.let(Owner<T>::Target) ?: Owner.None
        }

        val current = owner
        // Detached yields a null target with consume true, so the rest of the stream is swallowed
        // without going to any target.
        val result = Route((current as? Owner.Target)?.target, current != Owner.None)
        // The owner is cleared after the result is built, so the UP or CANCEL itself still reaches
        // the owner.
        if (action == Action.UP || action == Action.CANCEL) owner = Owner.None
        return result
    }

    fun handOff(target: T) {
        owner = Owner.Target(target)
    }

    fun detach(target: T): Boolean {
        // This compares by identity, so only the exact current owner can detach; any other target
        // gets false.
        if ((owner as? Owner.Target)?.target !== target) return false
        owner = Owner.Detached
        return true
    }

    /**
     * Drop the current owner. The next `down` starts fresh.
     */
    fun clear() { owner = Owner.None }
}
