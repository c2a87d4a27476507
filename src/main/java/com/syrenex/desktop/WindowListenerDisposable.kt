/*
 * Undoes a window hookup when its Compose effect is disposed: it detaches the listener from the
 * frame first, then runs the stop callback.
 */
package com.syrenex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow

import java.awt.event.WindowListener

internal class WindowListenerDisposable(
    private val frame: ComposeWindow,
    private val listener: WindowListener,
    private val stopBack: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        frame.removeWindowListener(listener)
        stopBack()
    }
}
