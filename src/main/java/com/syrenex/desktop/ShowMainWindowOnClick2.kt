/*
 * Returns the same handler as showMainWindowOnClick: each click calls show with the captured
 * state, auto-lock and scope. The Ref is captured, so the window it holds is read at click time.
 */
package com.syrenex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal fun showMainWindowOnClick2(
    shown: MutableState<Boolean>,
    autoLock: AutoLock,
    mainWindow: Ref.ObjectRef<ComposeWindow?>,
    scope: CoroutineScope,
): () -> Unit = { show(shown, autoLock, mainWindow, scope) }
