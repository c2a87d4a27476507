/*
 * Bridges a Boolean flow to DesktopQuickUnlock: a false emission does nothing, and this collector
 * never raises the failure count.
 */
package com.syrenex.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Resets the desktop attempt counter each time the collected flow emits `true`. */
internal class QuickUnlockResetCollector(private val desktopQuickUnlock: DesktopQuickUnlock) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) desktopQuickUnlock.resetFailures()
    }
}
