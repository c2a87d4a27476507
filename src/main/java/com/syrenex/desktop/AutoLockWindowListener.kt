/*
 * Turns AWT window events into AutoLock away reasons. Minimizing and restoring set and clear
 * Minimized. Focus changes set and clear OtherApp only when appEvents is false. Opening the window
 * notifies the title bar when one was given.
 */
package com.syrenex.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class AutoLockWindowListener(
    private val titleBar: WindowsTitleBar?,
    private val autoLock: AutoLock,
    private val appEvents: Boolean,
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent) {
        titleBar?.windowUp()
    }

    override fun windowIconified(e: WindowEvent) {
        autoLock.set(AutoLock.Away.Minimized, true)
    }

    override fun windowDeiconified(e: WindowEvent) {
        autoLock.set(AutoLock.Away.Minimized, false)
    }

    override fun windowActivated(e: WindowEvent) {
        if (!appEvents) autoLock.set(AutoLock.Away.OtherApp, false)
    }

    override fun windowDeactivated(e: WindowEvent) {
        if (!appEvents) autoLock.set(AutoLock.Away.OtherApp, true)
    }
}
