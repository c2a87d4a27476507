package com.syrenex.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** MenuItem struct: id(i), properties(a{sv}), children(av). */
@JvmSuppressWildcards
internal class MenuItem(
    @Position(0) @JvmField val id: Int,
    @Position(1) @JvmField val properties: Map<String, Variant<*>>,
    @Position(2) @JvmField val children: List<Variant<*>>,
) : Struct()
