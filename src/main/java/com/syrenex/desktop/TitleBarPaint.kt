/*
 * Exposes WindowsTitleBar.paint as a (Color, Color) callback, the shape applyAppColors takes for
 * onColors.
 */
package com.syrenex.desktop

import androidx.compose.ui.graphics.Color

internal fun titleBarPaint(titleBar: WindowsTitleBar): (Color, Color) -> Unit = titleBar::paint
