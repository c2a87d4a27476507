/*
 * Declares a proxy for BlueZ's LE advertising manager, which registers or unregisters an exported
 * advertisement object by its D-Bus path with a map of option variants.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.bluez.LEAdvertisingManager1")
@JvmSuppressWildcards
internal interface AdvertisingManager : DBusInterface {
    @DBusMemberName("RegisterAdvertisement")
    fun registerAdvertisement(advertisement: DBusPath, options: Map<String, Variant<*>>)

    @DBusMemberName("UnregisterAdvertisement")
    fun unregisterAdvertisement(advertisement: DBusPath)
}
