/*
 * Polls every five seconds whether the app should keep running in the menu bar, and on Linux
 * reopens a window that has stayed neither shown nor in the menu bar. The loop never returns
 * normally; cancelling its coroutine, at delay or withContext, ends it.
 */
package com.syrenex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import com.syrenex.sync.ComputerAutoSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun autoShowLoop(
    shown: MutableState<Boolean>,
    autoSync: Boolean,
    desktopSync: DesktopSync,
    computerSwitch: ComputerAutoSync.Switch,
    inMenuBar: MutableState<Boolean>,
    autoLock: AutoLock,
    mainWindow: Array<ComposeWindow?>,
    scope: CoroutineScope,
) {
    var hidden = 0
    while (true) {
        // keepsRunning is moved onto the IO dispatcher, and its answer is written back into the
        // inMenuBar state.
        inMenuBar.value = withContext(Dispatchers.IO) {
            keepsRunning(autoSync, desktopSync, computerSwitch)
        }

        // On Linux, show the window again once it has been neither shown
        // nor in the menu bar for two checks in a row.
        if (isLinux() && !inMenuBar.value && !shown.value) {
            hidden++
        } else {
            hidden = 0
        }
        // Two hidden checks in a row give hidden = 2 and call show. If the window is still hidden,
        // the count keeps growing and show runs again every five seconds.
        if (hidden >= 2) {
            show(shown, autoLock, mainWindow, scope)
        }
        delay(5_000)
    }
}
