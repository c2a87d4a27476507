package com.syrenex.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** StatusNotifierItem tooltip: (icon name, pixmaps, title, text). */
@JvmSuppressWildcards
internal class ToolTip(
    @JvmField @Position(0) val iconName: String,
    @JvmField @Position(1) val pixmaps: List<Pixmap>,
    @JvmField @Position(2) val title: String,
    @JvmField @Position(3) val text: String,
) : Struct()
