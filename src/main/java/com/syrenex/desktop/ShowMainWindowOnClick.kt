/*
 * Returns a click handler that calls show with the captured shown state, auto-lock, window
 * reference and scope. Because the array itself is captured, a later change to its slot is seen at
 * click time.
 */
package com.syrenex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import kotlinx.coroutines.CoroutineScope

internal fun showMainWindowOnClick(
    shown: MutableState<Boolean>,
    autoLock: AutoLock,
    mainWindow: Array<ComposeWindow?>,
    scope: CoroutineScope,
): () -> Unit = { show(shown, autoLock, mainWindow, scope) }
