/*
 * Consumes back keys by pressing Escape on the main window, and does nothing to the window when
 * the Ref is empty. Any other key returns false, leaving the event unconsumed.
 */
package com.syrenex.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent

import kotlin.jvm.internal.Ref

internal class BackKeyHandler(
    private val mainWindow: Ref.ObjectRef<ComposeWindow?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (!BackKeys.isBack(event)) {
            false
        } else {
            mainWindow.element?.let { BackKeys.pressEsc(it) }
            true
        }
}
