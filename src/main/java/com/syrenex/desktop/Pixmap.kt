package com.syrenex.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * Tray icon for StatusNotifierItem.IconPixmap (array of these structs), D-Bus
 * signature (iiay): width, height, then the ARGB32 pixel bytes.
 */
@JvmSuppressWildcards
internal class Pixmap(
    @Position(0) @JvmField val width: Int,
    @Position(1) @JvmField val height: Int,
    @Position(2) @JvmField val argb: ByteArray,
) : Struct()
