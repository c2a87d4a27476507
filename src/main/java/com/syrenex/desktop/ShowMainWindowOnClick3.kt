/*
 * Returns a third handler identical to showMainWindowOnClick. Each click calls show, and it reads
 * the window from the captured Ref when the click happens.
 */
package com.syrenex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal fun showMainWindowOnClick3(
    shown: MutableState<Boolean>,
    autoLock: AutoLock,
    mainWindow: Ref.ObjectRef<ComposeWindow?>,
    scope: CoroutineScope,
): () -> Unit = { show(shown, autoLock, mainWindow, scope) }
