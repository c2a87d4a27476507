package com.syrenex.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** Event: id(i), eventId(s), data(v), timestamp(u). */
@JvmSuppressWildcards
internal class MenuEvent(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val eventId: String,
    @Position(2) @JvmField val data: Variant<*>,
    @Position(3) @JvmField val timestamp: UInt32,
) : Struct()
