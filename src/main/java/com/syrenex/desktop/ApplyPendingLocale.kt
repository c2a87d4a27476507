/*
 * Builds a suspend block that, while appLocale is not showing, hides the content and switches to
 * the pending language.
 */
package com.syrenex.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.CoroutineScope

internal fun applyPendingLocale(
    appLocale: AppLocale,
    alpha: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = {
    if (!appLocale.showing) {
        // Wait a frame, then hide the content and apply the pending language.
        withFrameNanos { }
        // Alpha stays at zero here until fadeInAppLocale animates it back to one.
        alpha.snapTo(0f)
        appLocale.applyPending()
    }
}
