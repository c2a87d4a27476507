/*
 * Supplies a LifecycleOwner for the desktop app whose state changes only when a caller sets it
 * through moveTo.
 */
package com.syrenex.desktop

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle owner for the desktop app. It starts RESUMED; callers move it
 * to other states through [moveTo].
 */
class AppLifecycle : LifecycleOwner {
    /**
     * createUnsafe skips LifecycleRegistry's main-thread check, so moveTo may be called from any
     * thread.
     */
    private val registry = LifecycleRegistry.createUnsafe(this)

    init {
        // Starting at RESUMED means observers added later receive every event up to ON_RESUME at
        // once.
        registry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = registry

    fun moveTo(state: Lifecycle.State) {
        registry.currentState = state
    }
}
