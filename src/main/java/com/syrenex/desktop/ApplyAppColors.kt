/*
 * Packages one onColors(background, content) call as a suspend block for a coroutine scope to run.
 */
package com.syrenex.desktop

import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

internal fun applyAppColors(
    onColors: (Color, Color) -> Unit,
    background: Color,
    content: Color,
): suspend CoroutineScope.() -> Unit = {
    onColors(background, content)
}
