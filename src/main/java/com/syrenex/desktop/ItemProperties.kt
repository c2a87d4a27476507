package com.syrenex.desktop

import kotlin.jvm.JvmField
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** A D-Bus struct of an id and its property map. */
@JvmSuppressWildcards
class ItemProperties(
	@field:Position(0) @JvmField val id: Int,
	@field:Position(1) @JvmField val properties: MutableMap<String, Variant<*>>,
) : Struct()
