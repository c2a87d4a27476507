/*
 * Consumes back keys by pressing Escape on the main window, and does nothing to the window when
 * the one-slot array is empty. Any other key returns false, leaving the event unconsumed.
 */
package com.syrenex.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent

internal class BackKeyHandler(
    private val mainWindow: Array<ComposeWindow?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (!BackKeys.isBack(event)) {
            false
        } else {
            mainWindow[0]?.let { BackKeys.pressEsc(it) }
            true
        }
}
