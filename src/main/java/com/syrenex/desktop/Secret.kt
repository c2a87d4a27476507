package com.syrenex.desktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** The Secret Service secret tuple `(oayays)`. */
class Secret(
    @Position(0) @JvmField val session: DBusPath,
    @Position(1) @JvmField val parameters: ByteArray,
    @Position(2) @JvmField val value: ByteArray,
    @Position(3) @JvmField val contentType: String,
) : Struct()
