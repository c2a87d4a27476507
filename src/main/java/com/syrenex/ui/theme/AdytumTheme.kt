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

// Blue-grey throughout, so that no container falls back to Material's own purple.
private val Light = lightColorScheme(
    primary = Color(0xFF2F5D7C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCBE6FF),
    onPrimaryContainer = Color(0xFF001E30),
    secondary = Color(0xFF52606D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6E4F0),
    onSecondaryContainer = Color(0xFF0F1D28),
    tertiary = Color(0xFF4E6355),
    error = Color(0xFFB3261E),
    background = Color(0xFFF8F9FB),
    onBackground = Color(0xFF191C1E),
    surface = Color(0xFFF8F9FB),
    onSurface = Color(0xFF191C1E),
    surfaceVariant = Color(0xFFDDE3EA),
    onSurfaceVariant = Color(0xFF41484D),
    outline = Color(0xFF71787E),
    outlineVariant = Color(0xFFC1C7CE),
    inverseSurface = Color(0xFF2E3133),
    inverseOnSurface = Color(0xFFEFF1F3),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF1F4F7),
    surfaceContainer = Color(0xFFEBEEF2),
    surfaceContainerHigh = Color(0xFFE5E9ED),
    surfaceContainerHighest = Color(0xFFDFE3E8),
)

private val Dark = darkColorScheme(
    primary = Color(0xFF93CCF3),
    onPrimary = Color(0xFF00344F),
    primaryContainer = Color(0xFF114B6B),
    onPrimaryContainer = Color(0xFFCBE6FF),
    secondary = Color(0xFFB9C8D6),
    onSecondary = Color(0xFF24323D),
    secondaryContainer = Color(0xFF3A4854),
    onSecondaryContainer = Color(0xFFD6E4F0),
    tertiary = Color(0xFFB4CCBA),
    error = Color(0xFFF2B8B5),
    background = Color(0xFF111416),
    onBackground = Color(0xFFE1E2E5),
    surface = Color(0xFF111416),
    onSurface = Color(0xFFE1E2E5),
    surfaceVariant = Color(0xFF41484D),
    onSurfaceVariant = Color(0xFFC1C7CE),
    outline = Color(0xFF8B9198),
    outlineVariant = Color(0xFF41484D),
    inverseSurface = Color(0xFFE1E2E5),
    inverseOnSurface = Color(0xFF2E3133),
    surfaceContainerLowest = Color(0xFF0C0F11),
    surfaceContainerLow = Color(0xFF191C1E),
    surfaceContainer = Color(0xFF1D2022),
    surfaceContainerHigh = Color(0xFF272A2D),
    surfaceContainerHighest = Color(0xFF323538),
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
