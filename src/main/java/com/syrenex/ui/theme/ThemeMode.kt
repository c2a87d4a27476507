package com.syrenex.ui.theme

/** Light, dark, or whatever the system shows; FileSettings keeps its name. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
