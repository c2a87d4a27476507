/*
 * Maps the calls LinuxBle makes on BlueZ's Adapter1 D-Bus interface: the discovery filter,
 * starting and stopping discovery, and removing a cached device so it is reported anew.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/** A BlueZ adapter, for scanning for devices. */
@DBusInterfaceName("org.bluez.Adapter1")
@JvmSuppressWildcards
interface BluezAdapter : DBusInterface {
    /** Limits discovery, for example to LE devices offering some service UUIDs. */
    @DBusMemberName("SetDiscoveryFilter")
    fun setDiscoveryFilter(filter: Map<String, Variant<*>>)

    @DBusMemberName("StartDiscovery")
    fun startDiscovery()

    @DBusMemberName("StopDiscovery")
    fun stopDiscovery()

    /** Drops a device BlueZ knows, with its cached data. */
    @DBusMemberName("RemoveDevice")
    fun removeDevice(device: DBusPath)
}
