/*
 * The app's Material 3 theme: one light and one dark colour scheme, chosen by the user's
 * ThemeMode or, for SYSTEM, by the system theme that Main provides through LocalSystemTheme.
 */
package com.syrenex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.graphics.Color

private val Light = lightColorScheme(
    primary = Color(0xFF2F5D7C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCBE6FF),
    onPrimaryContainer = Color(0xFF001E30),
    secondary = Color(0xFF52606D),
    error = Color(0xFFB3261E),
    background = Color(0xFFF8F9FB),
    onBackground = Color(0xFF191C1E),
    surface = Color(0xFFF8F9FB),
    onSurface = Color(0xFF191C1E),
)

private val Dark = darkColorScheme(
    primary = Color(0xFF93CCF3),
    onPrimary = Color(0xFF00344F),
    primaryContainer = Color(0xFF114B6B),
    onPrimaryContainer = Color(0xFFCBE6FF),
    secondary = Color(0xFFB9C8D6),
    error = Color(0xFFF2B8B5),
    background = Color(0xFF111416),
    onBackground = Color(0xFFE1E2E5),
    surface = Color(0xFF111416),
    onSurface = Color(0xFFE1E2E5),
)

/** Whether [mode] shows dark colours now; SYSTEM asks the system theme. */
@OptIn(InternalComposeUiApi::class)
@Composable
fun isDark(mode: ThemeMode): Boolean = when (mode) {
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
    ThemeMode.SYSTEM -> LocalSystemTheme.current == SystemTheme.Dark
}

/** Wraps [content] in the app's light or dark Material 3 colours, as [themeMode] says. */
@Composable
fun AdytumTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isDark(themeMode)) Dark else Light, content = content)
}
