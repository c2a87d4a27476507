/*
 * Supplies the system's light or dark appearance to Compose. rememberSystemTheme reads it once
 * when first composed, then rereads it every two seconds in a loop. systemThemeNow maps Skiko's
 * theme, or the Linux reader's result, to Compose's SystemTheme.
 */
package com.syrenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.delay
import org.jetbrains.skiko.currentSystemTheme

/** How often the system theme is polled. */
const val SYSTEM_THEME_CHECK_MILLIS = 2000L

/**
 * The live system theme, polled every [SYSTEM_THEME_CHECK_MILLIS]. The polling
 * restarts whenever the window's focus changes.
 */
@Composable
fun rememberSystemTheme(read: () -> SystemTheme = ::systemThemeNow): SystemTheme {
    // Always call the latest callback without restarting the effect.
    val latest by rememberUpdatedState(read)
    // This synchronous first read gives the right theme before the effect's first pass.
    var theme by remember { mutableStateOf(read()) }
    val focused = LocalWindowInfo.current.isWindowFocused
    // A focus change cancels the loop and starts a new one, which rereads the theme at once.
    LaunchedEffect(focused) {
        while (true) {
            theme = latest()
            delay(SYSTEM_THEME_CHECK_MILLIS)
        }
    }
    return theme
}

/** The system's current appearance; on Linux read through [LinuxTheme]. */
fun systemThemeNow(): SystemTheme =
    if (isLinux()) LinuxTheme.desktop.now() else when (currentSystemTheme) {
        org.jetbrains.skiko.SystemTheme.DARK -> SystemTheme.Dark
        org.jetbrains.skiko.SystemTheme.LIGHT -> SystemTheme.Light
        else -> SystemTheme.Unknown
    }
