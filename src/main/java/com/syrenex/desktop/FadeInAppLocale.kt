package com.syrenex.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope

/**
 * Fades the new language in after its content has been applied.
 */
internal fun fadeInAppLocale(
    appLocale: AppLocale,
    alpha: Animatable<Float, AnimationVector1D>,
): suspend CoroutineScope.() -> Unit = {
    if (appLocale.switches > 0) alpha.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
}
